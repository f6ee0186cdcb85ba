package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Represents the application's settings parsed from its path or xcf file.
 */
public class ApplicationSettings {

   private long mId;
   private String mApplicationDir;
   private String mModule;
   private ArrayList<String> mParameters = new ArrayList<String>();
   private Map<String, String> mEnvironmentVariables = new HashMap<String, String>();

   /**
    * Represents the current DVM settings.
    *
    * If executablePath points on an xcf file, the xcf file is read, and the module it refers to will be used.
    * If an argument is provided, it overrides the same one in the xcf file.
    *
    * @param executablePath
    *       The path to a Genero module or xcf file
    * @param parameters
    *       The parameters to pass to the Genero application (default: empty list)
    * @param environmentVariables
    *       The environment variables to set before executing the Genero application (default: empty map)
    * @throws RuntimeException
    *       An unexpected error happened
    * @throws IOException
    *       The xcf file could not be read
    */
   public ApplicationSettings(String executablePath, ArrayList<String> parameters, Map<String, String> environmentVariables)
         throws RuntimeException, IOException {
      Log.v("public ApplicationSettings(executablePath='", executablePath, "', parameters='", parameters, "', environmentVariables='",
            environmentVariables, "')");

      // The id is the construction time in milliseconds, so two settings built in the same
      // millisecond share an id.
      mId = System.currentTimeMillis();

      File executable = new File(executablePath);
      // The absolute form is taken first so that a bare name such as "main.42r" still yields a
      // parent directory; getParent() on the relative file would return null.
      mApplicationDir = executable.getAbsoluteFile().getParent();
      mModule = executable.getName();

      // The caller's list is kept as is, not copied; readXcf never adds to it, because a non-null
      // list sets skipParameters.
      if (parameters != null) {
         mParameters = parameters;
      }

      if (environmentVariables != null) {
         mEnvironmentVariables = environmentVariables;
      }

      String ext = FileHelper.getExtension(executable).toLowerCase(Locale.US);
      if (ext.equals("xcf")) {
         // A non-null argument, even an empty list or map, makes the whole PARAMETERS or
         // ENVIRONMENT_VARIABLE part of the XCF ignored; the two are not merged entry by entry.
         readXcf(executable, (parameters != null), (environmentVariables != null));
      }

      // check the module file exists
      executable = new File(mApplicationDir, mModule);
      // The file is built again from mApplicationDir and mModule because PATH and MODULE in the
      // XCF may have replaced both.
      if (!executable.exists()) {
         throw new IllegalArgumentException("'" + executable.getPath() + "' file doesn't exist");
      }

      // check the module is valid
      ext = FileHelper.getExtension(executable).toLowerCase(Locale.US);
      // The extension check ignores case, so "MAIN.42R" passes; an XCF whose MODULE is another XCF
      // is rejected here.
      if (!ext.equals("42r") && !ext.equals("42m")) {
         throw new IllegalArgumentException("'" + mModule + "' isn't a valid Genero executable file");
      }
   }

   /**
    * Returns the id of the current application
    *
    * @return the id of the current application
    */
   public long getId() {
      return mId;
   }

   /**
    * Returns the directory where the module is located.
    *
    * @return the directory where the module is located
    */
   public String getApplicationDirectory() {
      return mApplicationDir;
   }

   /**
    * Returns the module to execute.
    *
    * @return the module to execute
    */
   public String getModule() {
      return mModule;
   }

   /**
    * Returns the parameters to pass to the Genero application.
    *
    * @return the parameters to pass to the Genero application
    */
   public ArrayList<String> getParameters() {
      return mParameters;
   }

   /**
    * Returns the environment variables to set before executing the Genero application
    *
    * @return the environment variables to set before executing the Genero application
    */
   public Map<String, String> getEnvironmentVariables() {
      return mEnvironmentVariables;
   }

   /**
    * Extracts the informations from an XCF (application configuration file).
    *
    * @param xcfFile
    *       The XCF file
    * @param skipParameters
    *       Do not read the command line arguments
    * @param skipEnvironment
    *       Do not read the environment variables
    * @throws IllegalArgumentException
    *       The XCF isn't valid
    * @throws RuntimeException
    *       An unexpected error happened
    * @throws IOException
    *       The XCF file could not be read
    */
   private void readXcf(File xcfFile, boolean skipParameters, boolean skipEnvironment) throws RuntimeException, IOException {
      Log.v("private void readXcf(xcfFile='", xcfFile, "', skipParameters='", skipParameters, "', skipEnvironment='", skipEnvironment, "')");

      // build a documents builder
      DocumentBuilder builder;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Together with the resolver below, this keeps entity content out of the parsed XCF.
         factory.setExpandEntityReferences(false);
         builder = factory.newDocumentBuilder();
      }
      catch (ParserConfigurationException e) {
         Log.e("[VM][CONNECTION] Unable to instantiate an XML parser");
         throw new RuntimeException("Unable to instantiate an XML parser");
      }

      // never resolve external entities
      builder.setEntityResolver(new EntityResolver() {
         @Override
         public InputSource resolveEntity(String publicId, String systemId) {
            // Every external entity or DTD resolves to empty content, so parsing never opens
            // another file or URL.
            return new InputSource(new StringReader(""));
         }
      });

      // build a DOM from the XCF file
      Document document;
      try {
         document = builder.parse(xcfFile);
      }
      catch (SAXException e) {
         // Only parse errors become IllegalArgumentException; an IOException while reading the
         // file propagates to the caller.
         throw new IllegalArgumentException("Invalid XCF file");
      }

      // get the root element of the DOM
      Element root = document.getDocumentElement();
      if (!root.getTagName().equals("APPLICATION")) {
         throw new IllegalArgumentException("Invalid XCF file. Root tag isn't APPLICATION");
      }

      // get the "EXECUTION" tag
      Element execution = null;
      // Text and comment nodes are skipped, and only the first EXECUTION element is used; later
      // ones are ignored.
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element elt = (Element) child;
            if (elt.getTagName().equals("EXECUTION")) {
               execution = elt;
               break;
            }
         }
      }
      if (execution == null) {
         throw new IllegalArgumentException("Invalid XCF file. EXECUTION tag is missing");
      }

      // get the configuration from the "EXECUTION" tag
      for (Node child = execution.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            Element elt = (Element) child;
            if (elt.getTagName().equals("PATH")) {
               String path = elt.getTextContent();
               // The text is not trimmed, so surrounding whitespace fails this check. Example: for
               // /apps/demo/demo.xcf with PATH "./bin", the directory becomes /apps/demo/./bin,
               // because getAbsolutePath() does not normalize.
               if (!path.startsWith(".")) {
                  throw new IllegalArgumentException("Invalid XCF file. PATH_PARAM must refer be a relative directory (starting with '.')");
               }
               // path is relative to the XCF's location
               mApplicationDir = new File(xcfFile.getParent(), path).getAbsolutePath();
            }
            else if (elt.getTagName().equals("MODULE")) {
               // PATH and MODULE may come in either order; if an element repeats, the last one
               // wins.
               mModule = elt.getTextContent();
            }
            else if (!skipParameters && elt.getTagName().equals("PARAMETERS")) {
               for (Node paramChild = elt.getFirstChild(); paramChild != null; paramChild = paramChild.getNextSibling()) {
                  if (paramChild.getNodeType() == Node.ELEMENT_NODE) {
                     Element param = (Element) paramChild;
                     if (param.getTagName().equals("PARAMETER")) {
                        mParameters.add(param.getTextContent());
                     }
                  }
               }
            }
            else if (!skipEnvironment && elt.getTagName().equals("ENVIRONMENT_VARIABLE")) {
               // Duplicate Id values overwrite earlier ones, so the last ENVIRONMENT_VARIABLE with
               // a given Id wins.
               mEnvironmentVariables.put(elt.getAttribute("Id"), elt.getTextContent());
            }
         }
      }
   }
}
