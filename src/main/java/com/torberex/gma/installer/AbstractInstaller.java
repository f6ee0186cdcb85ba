package com.torberex.gma.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.torberex.gma.core.Path;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Basic installer for both framework and applications
 *
 */
public abstract class AbstractInstaller extends AsyncTask<AbstractInstaller.Callback, Integer, Boolean> {

	/**
	 * The unique name of an installer is (must be) defined by extending
	 * it through the getName method
	 *
	 * @return the name of the installer
	 */
	public abstract String getName();

	/**
	 * MD5 flag used to identify the key for the current object
	 * in the sharedPreferences
	 */
	private final String mMd5Flag;

	/**
	 * Path of the asset (ZIP archive)
	 * located in the APK assets folder
	 */
	private String mAsset;

	/**
	 * The folder where the extracted elements are expected
	 */
	private final File mInstallFolderFile;

	/**
	 * This is used to keep a reference of the context
	 */
	private WeakReference mWeakReferenceContext;

	/**
	 * Identifies all the callbacks which will be notified
	 */
	private Callback[] mCallbacks;

	/**
	 * Common name used in shared preferences for this installer
	 */
	private static final String GMA_INSTALLER = "GMA_INSTALLER";

	/**
	 * This interface allows to define callbacks for this installer.
	 *
	 */
	public interface Callback {

		/**
		 * This method will be called when the installation is over.
		 *
		 * @param installer The object of the installer.
		 * @param installStatus If the installation has been successful or not.
		 */
		void onFinish(final AbstractInstaller installer, final boolean installStatus);

		/**
		 * This method will be called to get the progress of the installation.
		 *
		 * @param installer The object of the installer.
		 * @param progress Progress status from 0 to 100.
		 */
		void onProgress(final AbstractInstaller installer, final int progress);
	}

	/**
	 * Defining callbacks to this installer by adding callback.
	 *
	 * @param callbacks Callbacks which will be called during the installation process.
	 */
	protected void setCallbacks(final Callback...callbacks) {
		Log.v("protected void setCallbacks(callbacks='", callbacks, "')");
		mCallbacks = callbacks;
	}

	/**
	 * Initializes a new installer.
	 *
	 * @param context Context object.
	 * @param asset Name of the asset to use (It can be a full path to the asset if the asset is not at the root of the APK's asset directory).
	 * @param installFolder Where to put the application.
	 * @param md5Flag Key to be used to store the MD5 string in the shared preferences.
     */
	AbstractInstaller(final Context context, final String asset, final String installFolder, final String md5Flag) {
		Log.v("public AbstractInstaller(context='", context, "')");
		// Only a weak reference is held, so this task does not keep the context alive while it
		// runs. Once the context is collected, getContext() returns null and every method that
		// uses it fails.
		mWeakReferenceContext = new WeakReference(context);

		/**
		 * We want to make sure the targeted folder is existing.
		 */
		mInstallFolderFile = new File(installFolder);

		// This key selects which MD5 entry in the shared "GMA_INSTALLER" preferences belongs to
		// this installer. Installers that share a key overwrite each other's stored MD5.
		mMd5Flag = md5Flag;

		// The folder is created at construction time. An empty folder still counts as not
		// installed for isInstalled().
		if (!mInstallFolderFile.exists()) {
			FileHelper.createFolder(mInstallFolderFile);
		}

		// The context must be stored before this point, because getFirstAssetPathByName reads the
		// assets through getContext(). A name ending in ".zip" is used as given. Any other name is
		// treated as an asset folder, and the first ".zip" listed in it is used.
		try {
			if(asset.endsWith(".zip"))
				mAsset = asset;
			else
				mAsset = getFirstAssetPathByName(asset);
		} catch (IOException e) {
			// mAsset stays null, so doesExistInAssets() returns false and installResources()
			// returns false without extracting anything.
			Log.w("[INSTALLER] Asset ", asset, " not found");
		}
	}

	/**
	 * This method will be called before to execute the installation.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Log.v("protected void onPreExecute()");
	}

	/**
	 * Method to check if the asset has been located in the APK.
	 *
	 * @return If the asset is present.
	 */
	public boolean doesExistInAssets() {
		Log.v("public boolean doesExistInAssets()");
		return mAsset != null;
	}

	/**
	 * Getting the install folder File object of this installer.
	 *
	 * @return File object identifying the install folder
	 */
	File getInstallFolderFile() {
		return mInstallFolderFile;
	}

	/**
	 * This method allows to know if the current version available in the APK asset
	 * (or file at the root of the APK asset location for development purpose)
	 * is the same as the version installed and identified in the file system
	 *
	 * @return TRUE if versions are equal
	 */
	public boolean hasSameMD5() {
		// The method only returns true when a non-empty stored MD5 equals the asset's MD5. An
		// empty stored MD5 means no install was recorded. getMD5 returns "" when it cannot read
		// the asset, and that never equals a stored non-empty value.
		if (doesExistInAssets()) {

			//This enable to open the previous  preferences
			final SharedPreferences settings = getContext().getSharedPreferences(GMA_INSTALLER, Context.MODE_PRIVATE);

			//We can use now the stored preferences
			// Getting the md5 of the asset
			String zipMD5 = getMD5(getContext(), mAsset);

			// Getting the stored md5 of the APK
			String installedZipMD5 = settings.getString(mMd5Flag, "");

			// Then checking that md5 value are equal.
			// storedMD5 can be empty if the framework has never been installed,
			// that's why a default value is given.
			if (!installedZipMD5.isEmpty() && installedZipMD5.equals(zipMD5)) {
				return true;
			} else {
				return false;
			}
		}

		// There is not correct asset, so we can not compare something
		return false;
	}

	/**
	 * This function allows to uninstall the ressources. The framework, the loadpath
	 * or the application. It simply removes all the application files
	 * from the installation directory.
	 */
	private void uninstall() {
		Log.v("public void uninstall()");

		// We delete the folder and its content
		FileHelper.delete(mInstallFolderFile);
	}

	/**
	 * This method will parse the installation folder to know if it can find any
	 * content behind it.
	 *
	 * @return TRUE if the installation folder exists and is not empty on disk
	 */
	public boolean isInstalled() {
		// listFiles() returns null if the path is not a directory or cannot be read. The null
		// check avoids an exception in that case.
		return mInstallFolderFile.exists() && mInstallFolderFile.listFiles() != null && mInstallFolderFile.listFiles().length > 0;
	}

	/**
	 * This function store in the preferences the md5 of the zip to manage. Because we must
	 * compare this value, and that the md5 to compare with is the value of the zip in assets
	 * we remove the old to store the new.
	 *
	 * @param settings object of the shared preferences as pre-given in argument.
	 * @param md5 md5 content of the asset.
	 * @param zipFlag Key to store the md5 in the preferences.
	 */
	private void storeResourceMD5(final SharedPreferences settings, final String md5, final String zipFlag) {
		// apply() writes to disk asynchronously, but the new value is visible to readers of the
		// same preferences immediately.
		Log.v("public void storeResourceMD5(settings='", settings, "', md5='", md5, "', zipFlag='", zipFlag, "')");

		// SharedPreferences are modified using a dedicated editor
		final SharedPreferences.Editor editor = settings.edit();

		// Deleting the old md5 if the preference contains it.
		if (settings.contains(zipFlag)) {
			editor.remove(zipFlag);
		}

		// Setting the new value.
		editor.putString(zipFlag, md5);
		// Once the change has been done, we validate it by applying it.
		editor.apply();
	}

	/**
	 * Get the MD5 content of a file. The digest is computed from a stream
	 * so that the whole content is not loaded in memory.
	 *
	 * @param context the context of the application
	 * @param fileName Path+name of the asset file to process
	 * @return MD5 as a string
	 */
	private String getMD5(final Context context, final String fileName) {
		InputStream inputStream = null;

		// First, we try to load into a stream, the asset within the APK file.
		try {
			// The path is first tried as an APK asset, then as a plain file path. This keeps the
			// lookup consistent with extractZipArchive.
			inputStream = context.getAssets().open(fileName);
		}
		// If we fail we can suppose that the asset is out of the APK.
		catch (IOException e) {
			try {
				inputStream = new FileInputStream(fileName);
			} catch (FileNotFoundException e1) {
				Log.e(e1);
			}
		}

		String md5 = null;
		if (inputStream != null) {
			try {
				md5 = FileHelper.getDigest(new BufferedInputStream(inputStream), "MD5");
			} catch (NoSuchAlgorithmException e) {
				Log.e(e);
			} catch (IOException e1) {
				Log.e(e1);
			}

			if (md5 != null && !md5.isEmpty()) {
				return md5;
			}
		}

		// If something goes wrong, we return an empty string.
		return "";
	}

	/**
	 * Getting the first asset path for the installer given by its name within a folder.
	 * The user must provide a full path to the folder and all its asset files will be
	 * parsed to finally return the ZIP archive path if found.
	 *
	 * @param fullFolderPath The full path to the folder to parse
	 * @return The full path to the first ZIP asset file of the folder
	 * @throws IOException When there is problem while accessing to asset files.
	 */
	private String getFirstAssetPathByName(final String fullFolderPath) throws IOException {
		final AssetManager assetManager = getContext().getAssets();

		// The order of the listed names decides which archive is chosen when a folder holds
		// several ".zip" files.
		final String[] fileStringList = assetManager.list(fullFolderPath);
		if (fileStringList != null) {
			//Iterate on files in the asset folder
			for(final String fileString : fileStringList) {
				//Check if its a zip by extension
				if(fileString.endsWith(".zip")) {
					//We found it, return the full path
					return fullFolderPath + File.separatorChar + fileString;
				}
			}
		}

		//If we reach this point, an archive could not be found in the asset folder
		throw new FileNotFoundException("Unable to access to the asset file in '" + fullFolderPath + "'");
	}

	/**
	 * Get the context.
	 * @return The context.
	 */
	protected Context getContext() {
		// This may return null after the context has been garbage-collected.
		return (Context) mWeakReferenceContext.get();
	}

	/**
	 * This function installs the resources into the install folder and stores the MD5
	 * of the asset in the shared preferences. The existing resources are removed first
	 * if shouldUninstallFirst is set. This function uses extractZipArchive to install files.
	 *
	 * @param shouldUninstallFirst Boolean to indicate if we should remove existing resources before to install again.
	 * @return TRUE if the installation was successful
	 */
	boolean installResources(final boolean shouldUninstallFirst) {
		Log.v("protected Integer installResources(shouldUninstallFirst='", shouldUninstallFirst, "')");

		/**
		 * We may remove the content of the data folder
		 */
		if (shouldUninstallFirst) {
			// uninstall() deletes the install folder itself. extractZipArchive recreates it before
			// extracting.
			uninstall();
		}

		// We parse the asset archive and if we couldn't find such a one we canceled the installation
		if (doesExistInAssets()) {
			//Extracting resources from zip
			if (!extractZipArchive(mAsset, mInstallFolderFile)) {
				// The extraction failed
				return false;
			}

			// This enable to open the previous  preferences
			final SharedPreferences settings = getContext().getSharedPreferences(GMA_INSTALLER, Context.MODE_PRIVATE);
			// Getting the md5 of the asset
			final String zipMD5 = getMD5(getContext(), mAsset);
			// Storing in the preferences the md5 of the asset.
			// Normally, this storage is matching to the md5 of the current file.
			storeResourceMD5(settings, zipMD5, mMd5Flag);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * This function enables to install in a folder name installFolder, the content of the assetPath.
	 * AssetPath files are parsed one by one, if a folder should be created, it will be created,
	 * otherwise it will extract the file on the path in the installFolder. It will first create
	 * the parent folder (if it does not exist) and then write the file.
	 *
	 * @param assetPath The ZIP archive file path identifying an asset file.
	 * @param installFile The folder where to put the extracted files.
	 * @return TRUE if the method completed successfully
	 */
	protected boolean extractZipArchive(final String assetPath, final File installFile) {
		Log.v("protected void extractZipArchive(assetPath=" + assetPath + ", installFile='", installFile, "')");

		if (!installFile.exists()) {
			FileHelper.createFolder(installFile);
		}

		final byte[] buffer = new byte[1024];
		InputStream inputStream = null;

		// First we get the stream of the relative path Framework file in the assets.
		try {
			inputStream = getContext().getAssets().open(assetPath);
		}
		// The zip file is not in the assets files
		catch (IOException e) {
			try {
				inputStream = new FileInputStream(assetPath);
			} catch (FileNotFoundException e1) {
				Log.e("[INSTALLER] ", e1);
				return false;
			}
		}

		/// We create a temporary copy of the archive
		ZipInputStream zipInputStream = null;
		// The archive is copied to a temporary file in the private cache, because ZipFile needs a
		// real file to count its entries. A leftover file with the same name is deleted first, so
		// it is never reused.
		try {
			// The zip file is copied inside the cache tmp location
			final String assetName = new File(assetPath).getName();
			final File assetTmpFile = new File(Path.getPrivateCacheTmpPath(getContext()), assetName);
			if (assetTmpFile.exists()) {
				FileHelper.delete(assetTmpFile);
			}

			if (assetTmpFile.createNewFile()) {
				Log.d("[INSTALLER] Created temporary asset file ", assetTmpFile.getAbsolutePath());
			}

			// The original asset zip file is copied inside the temporary file
			FileHelper.copy(inputStream, new FileOutputStream(assetTmpFile));

			int numberOfFiles = 0;

			// We next be able to get some information about the zip (if it is robust)
			// In this case we can get its entry number
			try {
				// The ZipFile is used only to get the entry count for progress. If it cannot be
				// opened, extraction still goes ahead with the streaming reader.
				final ZipFile assetTmpZipFile = new ZipFile(assetTmpFile);
				numberOfFiles = assetTmpZipFile.size();
			}
			// The ZIP archive could not be opened, the error is only logged
			catch (ZipException e) {
				Log.e("[INSTALLER] ", e);
			}

			final InputStream assetTmpInputstream = new FileInputStream(assetTmpFile);
			zipInputStream = new ZipInputStream(assetTmpInputstream);
			ZipEntry zipEntry;
			int entryIndex = 0;

			// We loop on all elements within this ZIP archive
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				// The entry name is appended to the canonical install path. Names such as "../x"
				// are caught by the check below.
				final String fileName = installFile.getCanonicalPath() + File.separatorChar + zipEntry.getName();
				final File file = new File(fileName);

				// An entry that resolves outside the install folder aborts the whole extraction,
				// and the method returns false. Files written before that entry stay on disk.
				if (!file.getCanonicalPath().startsWith(installFile.getCanonicalPath())) {
					throw new IOException("Zip Path Traversal Issue: " + file.getCanonicalPath());
				}

				// In this case, we only need to create the folder
				if (zipEntry.isDirectory()) {
					file.mkdirs();
				}
				// Otherwise, we can extract the file
				else {
					// We make sure we have no file with this name within the install folder
					if (file.exists()) {
						// An existing file is removed so that the entry is written to a fresh
						// file.
						if (file.delete()) {
							Log.d("[INSTALLER] Deleted existing file ", file.getAbsolutePath());
						}
					}

					try {
						// We create folder before to write files
						final File parentFile = file.getParentFile();
						if (!parentFile.exists()) {
							if (parentFile.mkdirs()) {
								Log.d("[INSTALLER] Created folder ", parentFile.getAbsolutePath());
							}
						}

						// Extracting the file from the archive
						final FileOutputStream os = new FileOutputStream(fileName);
						// read() only returns bytes of the current entry and returns -1 at the end
						// of that entry, not at the end of the archive.
						int len = zipInputStream.read(buffer);
						while (len != -1) {
							os.write(buffer, 0, len);
							len = zipInputStream.read(buffer);
						}

						Log.d("[INSTALLER] Unzipped file ", fileName);
						os.close();
					} catch (FileNotFoundException e) {
						Log.e("[INSTALLER] Writing output file ", e);
						return false;
					}
				}

				// Notifying the callbacks of the progress
				onProgressUpdate(numberOfFiles > 0 ? entryIndex++ * 100 / numberOfFiles : 0);
			}
		} catch (IOException e) {
			Log.e("[INSTALLER] ", e);
			return false;
		} finally {
			try {
				if (zipInputStream != null) {
					zipInputStream.close();
				}
			} catch (IOException e) {
				Log.w("[INSTALLER] ", e);
			}

			Log.d("[INSTALLER] ", installFile.getPath() + " extracted");
		}

		return true;
	}

	/**
	 * Forwards the progression of the installation to the callbacks.
	 *
	 * @param values The progression of the installation.
	 */
	@Override
	protected void onProgressUpdate(final Integer... values) {
		super.onProgressUpdate(values);
		Log.v("protected void onProgressUpdate(progress='", values, "')");

		// setCallbacks must have been called before progress is reported, because mCallbacks is
		// not null-checked.
		for (AbstractInstaller.Callback callback : mCallbacks) {
			// Only the first value is forwarded. A call without values would throw.
			callback.onProgress(this, values[0]);
		}
	}

	/**
	 * This function will be called when the installation task is over and notifies
	 * the callbacks of the result.
	 *
	 * @param state If everything is a success, here it is true meaning that installation is correct.
	 */
	@Override
	protected void onPostExecute(final Boolean state) {
		// AsyncTask runs this on the UI thread after doInBackground returns. All callbacks receive
		// the same status.
		super.onPostExecute(state);
		Log.v("protected void onPostExecute(state='", state, "')");

		// Notifying callbacks that the task is finished
		for (AbstractInstaller.Callback callback : mCallbacks) {
			callback.onFinish(this, state);
		}
	}
}
