/*
 * Holds twelve descriptive string properties of a Cordova plugin and converts them to and from a
 * JSONObject. fromJson sets a field only when its key is present and leaves the others null.
 * toJson writes every field back under the same key, so a value read by fromJson comes out under
 * the name it went in with.
 */
package com.torberex.gma.cordova;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all cordova plugin project properties and manage serialization
 *
 */
public class EmbeddedCordovaPlugin
{
	/**
	 * Property node for id
	 */
	private static final String ID = "id";

	/**
	 * Property node for version
	 */
	private static final String VERSION = "version";

	/**
	 * Property node for name
	 */
	private static final String NAME = "name";

	/**
	 * Property node for description
	 */
	private static final String DESCRIPTION = "description";

	/**
	 * Property node for author
	 */
	private static final String AUTHOR = "author";
	
	/**
	 * Property node for keywords
	 */
	private static final String KEYWORDS = "keywords";

	/**
	 * Property node for license
	 */
	private static final String LICENSE = "license";
	
	/**
	 * Property node for issue
	 */
	private static final String ISSUE = "issue";
	
	/**
	 * Property node for repo
	 */
	private static final String REPO = "repo";
	
	

	/**
	 * Property node for feature name
	 */
	private static final String FEATURE_NAME = "feature_name";

	/**
	 * Property node for android package
	 */
	private static final String ANDROID_PACKAGE = "android_package";
	/**
	 * Property node for git version
	 */
	private static final String GIT_VERSION = "git_version";
	
	/**
	 * Every field stays null until its setter or fromJson assigns it; no field is required and
	 * none is checked.
	 */
	private String mId;
	private String mVersion;
	private String mName;
	private String mDescription;
	private String mAuthor;
	private String mKeywords;
	private String mLicense;
	private String mIssue;
	private String mRepo;
	private String mFeatureName;
	private String mAndroidPackage;
	private String mGitVersion;
	
	public String getId()
	{
		return mId;
	}

	public String getVersion()
	{
		return mVersion;
	}

	public String getName()
	{
		return mName;
	}

	public String getFeatureName()
	{
		return mFeatureName;
	}

	public String getAndroidPackage()
	{
		return mAndroidPackage;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getAuthor()
	{
		return mAuthor;
	}
	public String getKeywords()
	{
		return mKeywords;
	}
	
	public String getLicense()
	{
		return mLicense;
	}
	
	public String getIssue()
	{
		return mIssue;
	}
	
	public String getRepo()
	{
		return mRepo;
	}
	
	public String getGitVersion()
	{
		return mGitVersion;
	}
	
	/**
	 * Setters store the given value as is, null included, with no validation.
	 */
	public void setName(String name)
	{
		mName = name;
	}

	public void setFeatureName(String featureName)
	{
		mFeatureName = featureName;
	}

	public void setAndroidPackage(String androidPackage)
	{
		mAndroidPackage = androidPackage;
	}

	public void setDescription(String description)
	{
		mDescription = description;
	}

	public void setAuthor(String author)
	{
		mAuthor = author;
	}
	
	public void setKeywords(String keywords)
	{
		mKeywords = keywords;
	}

	public void setLicense(String license)
	{
		mLicense = license;
	}
	
	public void setIssue(String issue)
	{
		mIssue = issue;
	}
	
	public void setRepo(String repo)
	{
		mRepo = repo;
	}

	public void setId(String id)
	{
		mId = id;
	}
	
	public void setVersion(String version)
	{
		mVersion = version;
	}
	
	public void setGitVersion(String gitVersion)
	{
		mGitVersion = gitVersion;
	}
	
	/**
	 * Always builds a new instance, and each key is tested with has before it is read, so a
	 * missing key leaves its field null instead of raising JSONException.
	 */
	public static EmbeddedCordovaPlugin fromJson(JSONObject jsonObject) throws JSONException
	{
		EmbeddedCordovaPlugin embeddedCordovaPlugin = new EmbeddedCordovaPlugin();
		// Example: {"id":"a","name":"b"} gives id "a" and name "b", and the other ten fields stay
		// null.
		if (jsonObject.has(ID))
		{
			embeddedCordovaPlugin.setId(jsonObject.getString(ID));
		}
		if (jsonObject.has(VERSION))
		{
			embeddedCordovaPlugin.setVersion(jsonObject.getString(VERSION));
		}
		if (jsonObject.has(NAME))
		{
			embeddedCordovaPlugin.setName(jsonObject.getString(NAME));
		}
		if (jsonObject.has(DESCRIPTION))
		{
			embeddedCordovaPlugin.setDescription(jsonObject.getString(DESCRIPTION));
		}
		if (jsonObject.has(AUTHOR))
		{
			embeddedCordovaPlugin.setAuthor(jsonObject.getString(AUTHOR));
		}
		if (jsonObject.has(KEYWORDS))
		{
			embeddedCordovaPlugin.setKeywords(jsonObject.getString(KEYWORDS));
		}
		if (jsonObject.has(LICENSE))
		{
			embeddedCordovaPlugin.setLicense(jsonObject.getString(LICENSE));
		}
		if (jsonObject.has(ISSUE))
		{
			embeddedCordovaPlugin.setIssue(jsonObject.getString(ISSUE));
		}
		if (jsonObject.has(REPO))
		{
			embeddedCordovaPlugin.setRepo(jsonObject.getString(REPO));
		}
		
		
		// These last three keys are written in snake_case: feature_name, android_package and
		// git_version.
		if (jsonObject.has(FEATURE_NAME))
		{
			embeddedCordovaPlugin.setFeatureName(jsonObject.getString(FEATURE_NAME));
		}
		if (jsonObject.has(ANDROID_PACKAGE))
		{
			embeddedCordovaPlugin.setAndroidPackage(jsonObject.getString(ANDROID_PACKAGE));
		}
		if (jsonObject.has(GIT_VERSION))
		{
			embeddedCordovaPlugin.setGitVersion(jsonObject.getString(GIT_VERSION));
		}
		return embeddedCordovaPlugin;
	}

	/**
	 * Puts all twelve fields under the key names fromJson reads, so passing the result back to
	 * fromJson restores each set value. With Android's JSONObject, putting a null value removes
	 * that key, so unset fields are left out of the output rather than written as JSON null.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(ID, getId());
		jsonObject.put(VERSION, getVersion());
		jsonObject.put(NAME, getName());
		jsonObject.put(DESCRIPTION, getDescription());
		jsonObject.put(AUTHOR, getAuthor());
		jsonObject.put(KEYWORDS, getKeywords());
		jsonObject.put(LICENSE, getLicense());
		jsonObject.put(ISSUE, getIssue());
		jsonObject.put(REPO, getRepo());
		
		
		jsonObject.put(FEATURE_NAME, getFeatureName());
		jsonObject.put(ANDROID_PACKAGE, getAndroidPackage());
		jsonObject.put(GIT_VERSION, getGitVersion());
		return jsonObject;
	}
}
