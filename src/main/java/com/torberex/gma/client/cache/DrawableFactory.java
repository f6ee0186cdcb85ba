package com.torberex.gma.client.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;

import com.torberex.gma.client.AbstractClientActivity;
import com.torberex.gma.client.Application;
import com.torberex.gma.client.IRuntimeStatusListener;
import com.torberex.gma.client.controllers.IDrawableRequester;
import com.torberex.gma.client.controllers.IProgressDrawableRequester;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.INode;
import com.torberex.gma.client.model.UserInterfaceNode;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.R;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.graphics.GeneroIconic;
import com.torberex.gma.core.graphics.GeneroIconicsDrawable;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.BitmapHelper;
import com.mikepenz.iconics.typeface.IIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Single worker thread that turns DrawableBuild requests into drawables. Results are cached in
 * memory and delivered to the requesters on the UI thread.
 */
public final class DrawableFactory implements Runnable, IRuntimeStatusListener {

	public static int MAX_BOUNDS_SIZE = 0;

	public static final String IMAGE_EXTENSIONS = ".png;.PNG;.jpg;.JPG;.jpeg;.JPEG;.gif;.GIF;";
	private static final String[] IMAGE_EXTENSIONS_LIST;
	static {
		IMAGE_EXTENSIONS_LIST = IMAGE_EXTENSIONS.split(";");
	}

	// Typefaces of the loaded font files, by font name
	HashMap<String, Typeface> mFontTypeFaces = new HashMap<>();
	private int mWaitFontFileCounter = 0;
	private final ArrayList<FontDrawableRequest> mWaitingFontDrawableRequests = new ArrayList<>();
	private AbstractClientActivity mActivity;
	private final LinkedBlockingQueue<DrawableBuild> mDrawableRequestQueue = new LinkedBlockingQueue<>();
	private final LinkedList<DrawableBuild> mPendingRequests = new LinkedList<>();
	private final Object mSyncVMRequests = new Object();
	private AbstractCacheManager mResourcesCacheManager;
	private final AbstractCacheManager mHTTPResourcesCacheManager;
	/**
	 * The cache budget is 10% of the maximum heap, counted in kilobytes. For example, a 256 MB
	 * heap gives 268435456 / 100 * 10 / 1024 = 26214 KB.
	 */
	private LruCache<String, Bitmap> mImagesMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 100 * 10 / 1024)) {

		@Override
		protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap) {
			Log.v("protected int sizeOf(key='", key, "', bitmap='", bitmap, "')");
			// The cache size is measured in kilobytes rather than number of items
			return bitmap.getByteCount() / 1024;
		}
	};

	/**
	 * End-of-queue marker that run() checks by identity. It has no requesters, node or URI, so it
	 * must never be processed or printed as a normal build.
	 */
	private final DrawableBuild POISON = new DrawableBuild();

	private DrawableBuild mCurrentDrawableBuild = null;

	public enum LoadedBy {
		/**
		 * The drawable comes from the memory cache of the Drawable Factory
		 */
		MEMORY_CACHE,
		/**
		 * The drawable comes from the application Resources
		 */
		RESOURCE,
		/**
		 * The drawable comes from the disk
		 */
		DISK,
		/**
		 * The drawable comes from the AUI Server
		 */
		FILE_TRANSFER,
		/**
		 * The drawable comes from a local file
		 */
		FILE,
		/**
		 * The drawable comes from the web (HTTP/HTTPS/FTP)
		 */
		HTTP,
		/**
		 * The drawable comes from a font
		 */
		FONT,
		/**
		 * The drawable comes from a Content Resolver
		 */
		CONTENT,
		/**
		 * The drawable couldn't be retrieved
		 */
		NOT_FOUND,
		/**
		 * Initial value
		 */
		INIT
	}

	private static final String[] AVAILABLE_HTTP_SCHEMES = {"http" , "https" , "ftp"};

	public DrawableFactory(Application application) {
		Log.v("public DrawableFactory(application='", application, "')");
		mActivity = application.getActivity();
		mResourcesCacheManager = application.getResourcesCacheManager();
		mHTTPResourcesCacheManager = application.getHTTPResourcesCacheManager();

		// This is static, so every new factory overwrites it. Decoded and scaled bitmaps are
		// capped to the longer device side.
		MAX_BOUNDS_SIZE = Math.max(ActivityHelper.getDeviceWidth(mActivity), ActivityHelper
			.getDeviceHeight(mActivity));

		// The worker starts as soon as the factory exists. Builds fired before that simply wait in
		// the queue.
		new Thread(this, "DrawableFactory").start();
	}

	@Override
	public void run() {
		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory thread started");
		try {
			while (true) {
				final DrawableBuild drawableBuild = mDrawableRequestQueue.take();
				if (drawableBuild == POISON) {
					break;
				} else {
					// Processing runs under the queue lock, so fire() on other threads blocks
					// until the current build has been resolved. This includes any file transfer
					// it performs.
					synchronized (mDrawableRequestQueue) {
						mCurrentDrawableBuild = drawableBuild;
						if (drawableBuild.mIgnoreCache) {
							drawableBuild.proceed();
						} else {
							// The cache is checked again here because an equal build may have
							// filled it between fire() and take().
							Bitmap bitmap = findBitmapInCache(drawableBuild);
							if (bitmap != null) {
								Log.d("[CLIENT][DRAWABLE-FACTORY]  Loaded image '", drawableBuild.toString(), "' from memory cache");
								onBitmapRetrieved(drawableBuild, bitmap, LoadedBy.MEMORY_CACHE);
							} else {
								drawableBuild.proceed();
							}
						}
					}
				}
			}
		} catch (InterruptedException e) {
			Log.e("[CLIENT][DRAWABLE-FACTORY] Interrupting BlockingQueue.take should never happen", e);
		}
		// Reached only after POISON. Queued builds after it and parked font requests are dropped
		// without any callback. Clearing mActivity makes later deliveries only log.
		mImagesMemoryCache.evictAll();
		mDrawableRequestQueue.clear();

		synchronized (mWaitingFontDrawableRequests) {
			mWaitingFontDrawableRequests.clear();
		}
		mActivity = null;
		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory thread stopped");
	}

	private void askToResourcesCache(AbstractCacheManager cacheManager, DrawableBuild drawableBuild) {
		Log.v("private void askToResourcesCache(cacheManager='", cacheManager, "', drawableBuild='", drawableBuild, "')");
		// Transfers are serialized: only one request to the DVM or HTTP cache runs at a time.
		synchronized (mSyncVMRequests) {
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable not found => asking DVM for '", drawableBuild.mUri, "'");
			showLoadingIcon(drawableBuild);
			try {
				UserInterfaceNode uiNode = mActivity.getCurrentApplication().getUserInterfaceNode();
				// The transfer runs only while the runtime is INTERACTIVE. Otherwise the build is
				// parked until onRuntimeStatusChanged re-fires it.
				if (uiNode != null && uiNode.getAuiRuntimeStatus() == AbstractNode.RuntimeStatus.INTERACTIVE) {
					AbstractCacheManager.Response response = cacheManager.askForResource(mActivity.getDvmConnection(), drawableBuild.mUri
						.toString());
					if (response.isOK()) {
						Bitmap bitmap;
						if (response.getFile() != null) {
							bitmap = BitmapHelper.create()
								.setFile(response.getFile())
								.setRequestedHeight(drawableBuild.mHeight)
								.setRequestedWidth(drawableBuild.mWidth)
								.setMaxSize(MAX_BOUNDS_SIZE)
								.decode();
						} else {
							bitmap = BitmapHelper.create()
								.setInputStream(response.getInputStream())
								.setRequestedHeight(drawableBuild.mHeight)
								.setRequestedWidth(drawableBuild.mWidth)
								.setMaxSize(MAX_BOUNDS_SIZE)
								.decode();
						}
						// Scaling happens only when the build both allows it and has bounds.
						if (drawableBuild.mScaleDrawable
							&& drawableBuild.hasBounds()) {
							bitmap = BitmapHelper.scale(drawableBuild.mUri
								.toString(), bitmap, drawableBuild.mWidth,
								drawableBuild.mHeight, MAX_BOUNDS_SIZE);
						}
						onBitmapRetrieved(drawableBuild, bitmap, LoadedBy.FILE_TRANSFER);
					} else {
						Log.d("[CLIENT][DRAWABLE-FACTORY]  VM file transfer failed when trying to get '" + drawableBuild.mUri
							.toString() +
							"'");
						if (mActivity != null) {
							// When the transfer fails, the URI text is tried as a built-in icon
							// name before reporting NOT_FOUND.
							IIcon wantedIcon = GeneroIconic.Icon.findIcon(drawableBuild.mUri.toString());
							if (wantedIcon != null) {
								GeneroIconicsDrawable generoIconicsDrawable = new GeneroIconicsDrawable(mActivity);
								generoIconicsDrawable.icon(wantedIcon);
								generoIconicsDrawable.color(drawableBuild.mColor);
								if (drawableBuild.hasBounds()) {
									generoIconicsDrawable.sizePx(Math.max(drawableBuild.mHeight, drawableBuild.mWidth));
								}
								onDrawableRetrieved(drawableBuild, generoIconicsDrawable, DrawableFactory.LoadedBy.FONT);
							} else {
								onBitmapRetrieved(drawableBuild, null, LoadedBy.NOT_FOUND);
							}
						}
					}
				} else {
					mPendingRequests.add(drawableBuild);
				}
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}

	private void showLoadingIcon(DrawableBuild drawableBuild) {
		Log.v("private void showLoadingIcon(drawableBuild='", drawableBuild, "')");
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (IDrawableRequester drawableRequester : drawableBuild.mRequesters) {
						if (drawableRequester instanceof IProgressDrawableRequester) {
							((IProgressDrawableRequester) drawableRequester).onLoading();
						}
					}
				}
			});
		}
	}

	private Bitmap findBitmapInCache(DrawableBuild drawableBuild) {
		Log.v("private Bitmap findBitmapInCache(drawableBuild='", drawableBuild, "')");

		// The plain URI key is tried first, then the URI-size-color key. Builds without a URI
		// never hit the cache.
		if (drawableBuild.mUri != null) {
			Bitmap bitmap;
			bitmap = getBitmapFromMemCache(drawableBuild.mUri.toString());
			if (bitmap == null) {
				bitmap = getBitmapFromMemCache(generateIdentifierForCache(drawableBuild.mUri.toString(), drawableBuild.mWidth,
					drawableBuild.mHeight, drawableBuild.mColor));
			}
			return bitmap;
		}
		return null;
	}

	private static String getPathFromContentUri(Activity activity, Uri contentUri) {
		if (contentUri == null) {
			return null;
		}

		String filePath = null;
		// Asks the content provider for the file path in the DATA column.
		Cursor cursor = activity.getContentResolver().query(contentUri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);

		// If cursor is null, may be the file pattern isn't supported by
		// DocumentsContract/MediaStore, so we try to get path directly.
		if (cursor != null && cursor.getCount() > 0) {
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (column_index >= 0) {
					if (cursor.moveToFirst()) {
						filePath = cursor.getString(column_index);
						// If we can't get file path directly, try to get ID and new path
						if (filePath == null && DocumentsContract.isDocumentUri(activity, contentUri)
							&& DocumentsContract.getDocumentId(contentUri).contains(":")) {
							// Only a document id of the form type:id is looked up. For example,
							// "image:42" is looked up as _ID 42 in external images.
							String wholeID = DocumentsContract.getDocumentId(contentUri);
							// Split at colon, use second item in the array
							String id = wholeID.split(":")[1];
							String[] column = {MediaStore.Images.Media.DATA};
							// where id is equal to
							String sel = MediaStore.Images.Media._ID + "=?";
							cursor = activity.getContentResolver()
								.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[] {id},
									null);
							if (cursor != null) {
								int columnIndex = cursor.getColumnIndex(column[0]);

								if (cursor.moveToFirst()) {
									filePath = cursor.getString(columnIndex);
								}
							}
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (filePath == null) {
			// The provider returned no cursor, no rows or no file path, so the URI path is used as
			// the file path.
			filePath = contentUri.getPath();
		}

		return filePath;
	}

	/**
	 * Creates a Drawable building request
	 *
	 * @param requester
	 * @param node
	 * @return
	 */
	public DrawableBuild build(IDrawableRequester requester, INode node) {
		Log.v("public DrawableBuild build(requester='", requester, "', node='", node, "')");
		return new DrawableBuild(requester, node);
	}

	/**
	 * Creates a Drawable building request
	 *
	 * @param requesters
	 * @param node
	 * @return
	 */
	public DrawableBuild build(List<IDrawableRequester> requesters, INode node) {
		Log.v("public DrawableBuild build(requesters='", requesters, "', node='", node, "')");
		return new DrawableBuild(requesters, node);
	}

	/**
	 * Returns whether the given font uri contains a color embedded
	 *
	 * @param uri
	 * @return
	 */
	private boolean hasFontColor(Uri uri) {
		// Font URIs are font:name:hexchar with an optional :color. Any fourth part counts as a
		// color here.
		String values[] = uri.toString().split(":");
		return values.length > 3;
	}

	/**
	 * Returns the color embedded into the given font uri. if no color is found,
	 * returns black
	 *
	 * @param uri
	 * @return
	 */
	private int findFontColor(Uri uri) {
		Log.v("private int findFontColor(uri='", uri, "')");
		String values[] = uri.toString().split(":");
		if (values.length > 3) {
			return StyleHelper.stringColorToColorId(values[3]);
		}
		return Color.BLACK;
	}

	/**
	 * Translate the font URI to a genero iconics drawable
	 *
	 * @param uri   the font URI
	 * @param color the color which will be applied
	 * @return the new drawable that represents the font char
	 */
	private GeneroIconicsDrawable findFontAndTransformToDrawable(Uri uri, int color) {
		Log.v("private generoIconicsDrawable findFontAndTransformToDrawable(uri='", uri, "', color='", color, "')");
		String values[] = uri.toString().split(":");
		if (values.length >= 3) {
			String fontName = values[1];
			String fontChar = values[2];
			if (!mFontTypeFaces.containsKey(fontName)) {
				Log.e("[CLIENT][DRAWABLE-FACTORY] Font name not found: ", fontName);
				return null;
			}
			// The URI color replaces the given color only when there are exactly four parts.
			if (values.length == 4) {
				color = StyleHelper.stringColorToColorId(values[3]);
			}
			if (mActivity != null) {
				try {
					// The hex code point is cast to a 16-bit char. "e001" gives 0xE001, while
					// "1f600" is truncated to 0xF600.
					char character = (char) Integer.parseInt(fontChar, 16);
					GeneroIconicsDrawable generoIconicsDrawable = new GeneroIconicsDrawable(mActivity);
					generoIconicsDrawable.icon(character, mFontTypeFaces.get(fontName), fontName);
					generoIconicsDrawable.color(color);
					return generoIconicsDrawable;
				} catch (NumberFormatException e) {
					Log.e("[CLIENT][DRAWABLE-FACTORY] Invalid font char: ", fontChar);
					return null;
				}
			} else {
				Log.e("[CLIENT][DRAWABLE-FACTORY] Cannot find font: no activity found");
			}
		} else {
			Log.e("[CLIENT][DRAWABLE-FACTORY] Font value doesn't contains three values");
		}
		return null;
	}

	/**
	 * Add a new bitmap to cache, within a key
	 *
	 * @param key    the cache key
	 * @param bitmap the bitmap to add to cache
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		Log.v("private void addBitmapToMemoryCache(key='", key, "', bitmap='", bitmap, "')");
		// An existing entry for the key is kept. The lookup also refreshes its LRU position.
		if (getBitmapFromMemCache(key) == null) {
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Added bitmap '", key, "' into the memory cache");
			mImagesMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Returns the bitmap associated to a cache key
	 *
	 * @param key the Cache key
	 * @return the bitmap
	 */
	private Bitmap getBitmapFromMemCache(String key) {
		return mImagesMemoryCache.get(key);
	}

	/**
	 * Generate a cache key for a bitmap
	 *
	 * @param uriPath   the bitmap's URI
	 * @param reqWidth  the bitmap's width
	 * @param reqHeight the bitmap's height
	 * @param color     the bitmap's color
	 * @return the key computed from URI, Width, Height and color
	 */
	private String generateIdentifierForCache(String uriPath, int reqWidth, int reqHeight, int color) {
		Log.v("private String generateIdentifierForCache(uriPath='", uriPath, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "', color='", color, "')");
		// Example: "logo.png-64-32--16777216" for black at 64x32. Negative colors produce the
		// double dash, and unset sizes show as 0.
		return uriPath + "-" + reqWidth + "-" + reqHeight + "-" + color;
	}

	public void stop() {
		Log.v("public void stop()");
		Log.d("[CLIENT][DRAWABLE-FACTORY]  Drawable factory stopped");
		// Stopping is asynchronous. Builds queued before POISON are still processed.
		mDrawableRequestQueue.add(POISON);
	}

	private boolean isWaitingForFont() {
		return mWaitFontFileCounter > 0;
	}

	/**
	 * Each call must be balanced by one releaseFontDrawableRequests(). Font builds stay parked
	 * while the counter is above zero.
	 */
	public synchronized void waitForFontFile() {
		Log.v("public void waitForFontFile()");
		mWaitFontFileCounter++;
	}

	public synchronized void releaseFontDrawableRequests() {
		Log.v("public void releaseFontDrawableRequests()");
		final ArrayList<FontDrawableRequest> releasedRequests = new ArrayList<>();
		synchronized (mWaitingFontDrawableRequests) {
			mWaitFontFileCounter--;
			if (mWaitFontFileCounter == 0) {
				releasedRequests.addAll(mWaitingFontDrawableRequests);
				mWaitingFontDrawableRequests.clear();
			}
		}
		// Parked requests are re-fired as new builds, outside the list lock: fire() takes the
		// queue lock, which the worker holds while it parks a request. fire() recomputes the
		// color, so the stored color does not survive.
		for (FontDrawableRequest fontDrawableRequest : releasedRequests) {
			build(fontDrawableRequest.mDrawableRequesters, fontDrawableRequest.mNode)
				.setUri(fontDrawableRequest.mUri)
				.setWidth(fontDrawableRequest.mReqWidth)
				.setHeight(fontDrawableRequest.mReqHeight)
				.setColor(fontDrawableRequest.mColor)
				.fire();
		}
	}

	/**
	 * Called when a bitmap is retrieved
	 */
	private void onBitmapRetrieved(final DrawableBuild drawableBuild, final Bitmap bitmap, final LoadedBy loadedBy) {
		Log.v("private void onBitmapRetrieved(drawableBuild='", drawableBuild, "', bitmap='", bitmap, "', loadedBy='", loadedBy, "')");
		if (bitmap != null) {
			onDrawableRetrieved(drawableBuild, new BitmapDrawable(mActivity.getResources(), bitmap), loadedBy);
		} else {
			onDrawableRetrieved(drawableBuild, null, loadedBy);
		}
	}

	/**
	 * Called when a drawable is retrieved
	 */
	private void onDrawableRetrieved(final DrawableBuild drawableBuild, final Drawable drawable, final LoadedBy loadedBy) {
		Log.v("private void onDrawableRetrieved(drawableBuild='", drawableBuild, "', drawable='", drawable, "', loadedBy='", loadedBy, "')");
		if (drawable != null) {
			Bitmap bitmap = null;
			// Icon drawables are rendered to a bitmap so that a later equal request can be served
			// from the memory cache.
			if (drawable instanceof GeneroIconicsDrawable) {
				bitmap = ((GeneroIconicsDrawable) drawable).toBitmap();
			} else if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}
			if (bitmap != null) {
				// For builds without a URI the key starts with "null". findBitmapInCache never
				// reads those keys.
				addBitmapToMemoryCache(generateIdentifierForCache(String.valueOf(drawableBuild.mUri), drawableBuild.mWidth, drawableBuild.mHeight, drawableBuild.mColor), bitmap);
			}
		}

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (IDrawableRequester requester : drawableBuild.mRequesters) {
						if (drawable != null) {
							// A non-null result is preceded by a null/INIT call to each requester,
							// then the real drawable.
							requester.onDrawableRetrieved(null, LoadedBy.INIT);
						}
						Log.d("[CLIENT][DRAWABLE-FACTORY]  On drawable retrieved ", drawableBuild, " - loaded by ", loadedBy);
						requester.onDrawableRetrieved(drawable, loadedBy);
						// Once set, fire() stops attaching new requesters to this build as the
						// current one.
						drawableBuild.onDrawableRetrievedCalled();
					}
				}
			});
		} else {
			Log.e("[CLIENT][DRAWABLE-FACTORY] Cannot retrieve drawable: no activity");
		}
	}

	public void setFontTypeface(Typeface typeface, String name) {
		Log.v("public void setFontTypeface(typeface='", typeface, "', name='", name, "')");
		mFontTypeFaces.put(name, typeface);
	}

	@Override
	public void onRuntimeStatusChanged(AbstractNode.RuntimeStatus runtimeStatus) {
		Log.v("public void onRuntimeStatusChanged(runtimeStatus='", runtimeStatus, "')");
		// Each parked build goes back through fire(). It can therefore merge with queued builds or
		// hit the cache.
		if (!mPendingRequests.isEmpty() && runtimeStatus == AbstractNode.RuntimeStatus.INTERACTIVE) {
			while (!mPendingRequests.isEmpty()) {
				DrawableBuild drawableBuild = mPendingRequests.pop();
				drawableBuild.fire();
			}
		}
	}

	/**
	 * Snapshot of a font build taken while font files are still loading, replayed by
	 * releaseFontDrawableRequests().
	 */
	private class FontDrawableRequest {
		private final List<IDrawableRequester> mDrawableRequesters;
		private Uri mUri;
		private INode mNode;
		private int mReqWidth;
		private int mReqHeight;
		private int mColor;

		private FontDrawableRequest(List<IDrawableRequester> requesters, Uri uri, INode node, int reqWidth, int reqHeight,
			int color) {
			Log.v("private FontDrawableRequest(requesters='", requesters, "', uri='", uri, "', node='", node, "', reqWidth='", reqWidth, "', reqHeight='", reqHeight, "', color='", color, "')");
			mDrawableRequesters = requesters;
			mUri = uri;
			mNode = node;
			mReqWidth = reqWidth;
			mReqHeight = reqHeight;
			mColor = color;
		}

		@Override
		@NonNull
		public String toString() {
			return new StringBuffer().append("(REQUESTER: ")
				.append(mDrawableRequesters.getClass().getSimpleName())
				.append(", URI: ")
				.append(mUri != null ? mUri : "null")
				.append(", REQ_WIDTH: ")
				.append(mReqWidth)
				.append(", REQ_HEIGHT: ")
				.append(mReqHeight)
				.append(", COLOR: ")
				.append(mColor)
				.append(")")
				.toString();
		}
	}

	/**
	 * This class is responsible for creating a Drawable from the Uri provided
	 * in the constructor, and notifying the requester.
	 * If the drawable has already been retrieved, the requester is immediately
	 * notified.
	 * Otherwise, if an equal build is already pending, the requesters are added
	 * to it, so when the Drawable will be retrieved, every requester will be
	 * notified.
	 *
	 */
	public class DrawableBuild {

		/**
		 * A mResId of -1 means no resource. mColor is always replaced by fire() through
		 * setIconColorDrawableFactory.
		 */
		private boolean mScaleDrawable = true;

		private List<IDrawableRequester> mRequesters = new ArrayList<>();

		private int mWidth = 0;
		private boolean mHasWidth;


		private int mHeight = 0;
		private boolean mHasHeight;

		private int mColor = Color.GRAY;
		private boolean mAskToVm = true;
		private INode mNode;
		private Uri mUri;
		private int mResId;
		private boolean mIgnoreCache = false;
		private boolean mOnDrawableRetrievedCalled = false;

		/**
		 * Builder for poisoning object management
		 */
		DrawableBuild() {
			mRequesters = null;
			mNode = null;
			mUri = null;
			mResId = -1;
		}

		private static final String STYLE_DEFAULT_TTF_COLOR = "defaultTTFColor";

		/**
		 * @param uri the image's Uri
		 */
		public DrawableBuild setUri(Uri uri) {
			Log.v("public DrawableBuild setRenderingBaseUri(uri='", uri, "')");
			mUri = uri;
			return this;
		}

		/**
		 * @param resId the image's resource ID
		 */
		public DrawableBuild setResId(int resId) {
			Log.v("public DrawableBuild setResId(resId='", resId, "')");
			mResId = resId;
			return this;
		}

		/**
		 * Rounded to the nearest pixel: 12.5f gives 13 and 12.4f gives 12.
		 */
		public DrawableBuild setWidth(float with) {
			Log.v("public DrawableBuild setWidth(with='", with, "')");
			setWidth(Math.round(with));
			return this;
		}

		public DrawableBuild setHeight(float height) {
			Log.v("public DrawableBuild setHeight(height='", height, "')");
			setHeight(Math.round(height));
			return this;
		}

		/**
		 * @param with the image's expected width, this can be used to reduce memory
		 *             footprint
		 */
		public DrawableBuild setWidth(int with) {
			Log.v("public DrawableBuild setWidth(with='", with, "')");
			mWidth = with;
			mHasWidth = true;
			return this;
		}

		/**
		 * @param height the image's expected height, this can be used to reduce
		 *               memory footprint
		 */
		public DrawableBuild setHeight(int height) {
			Log.v("public DrawableBuild setHeight(height='", height, "')");
			mHeight = height;
			mHasHeight = true;
			return this;
		}

		/**
		 * @param color the image's expected color
		 */
		public DrawableBuild setColor(int color) {
			Log.v("public DrawableBuild setColor(color='", color, "')");
			mColor = color;
			return this;
		}

		/**
		 * @param askToVm if set to true, a file transfer will be proceed
		 *                in case the image Uri is not managed by the
		 *                client
		 */
		public DrawableBuild setAskToVm(boolean askToVm) {
			Log.v("public DrawableBuild setAskToVm(askToResourcesCache='", askToVm, "')");
			mAskToVm = askToVm;
			return this;
		}

		/**
		 * Sets whether this requesters want to ignore cache for retrieving Drawable.
		 */
		public DrawableBuild ignoreCache(boolean ignoreCache) {
			Log.v("public DrawableBuild ignoreCache(ignoreCache='", ignoreCache, "')");
			mIgnoreCache = ignoreCache;
			return this;
		}


		public DrawableBuild scaleDrawable(boolean scaleDrawable) {
			Log.v("public boolean scaleDrawable(scaleDrawable='", scaleDrawable, "')");
			mScaleDrawable = scaleDrawable;
			return this;
		}

		/**
		 * Sets onDrawableRetrieved method already call for this build
		 */
		void onDrawableRetrievedCalled() {
			Log.v("public void onDrawableRetrievedCalled()");
			mOnDrawableRetrievedCalled = true;
		}

		boolean hasWidth() {
			return mHasWidth;
		}

		boolean hasHeight() {
			return mHasHeight;
		}

		public boolean hasBounds() {
			// Example: 0x0 gives false, while 48x0 or 0x48 gives true.
			return ((hasHeight() || hasWidth()) && mWidth != 0) || mHeight != 0;
		}

		/**
		 * Creates a new Drawable build
		 *
		 * @param requester the requester which the Drawable will be provided to
		 * @param node      the node the Drawable is built for
		 */
		DrawableBuild(IDrawableRequester requester, INode node) {
			Log.v("public DrawableBuild(requester='", requester, "', node='", node, "')");
			mRequesters.add(requester);
			mNode = node;
			mUri = null;
			mResId = -1;
		}

		/**
		 * Creates a new Drawable build
		 *
		 * @param requesters the requesters which the Drawable will be provided to
		 * @param node       the node the Drawable is built for
		 */
		DrawableBuild(List<IDrawableRequester> requesters, INode node) {
			mRequesters = requesters;
			mNode = node;
			mUri = null;
			mResId = -1;
		}

		@Override
		@NonNull
		public String toString() {
			return new StringBuffer().append("{ NODE: ")
				.append(mNode.getIdRef())
				.append(", URI: ")
				.append(mUri != null ? mUri : "null")
				.append(", RES_ID: ")
				.append(mResId)
				.append(", REQUESTER: ")
				.append(mRequesters != null ? mRequesters.getClass().getSimpleName() : "null")
				.append(", WIDTH: ")
				.append(mWidth)
				.append(", HEIGHT: ")
				.append(mHeight)
				.append(", COLOR: ")
				.append(mColor)
				.append(", ASK_VM: ")
				.append(mAskToVm)
				.append(", IGNORE_CACHE: ")
				.append(mIgnoreCache)
				.append(" }")
				.toString();
		}

		@Override
		public boolean equals(Object object) {
			Log.v("public boolean equals(object='", object, "')");
			// Requesters and node are not compared. Builds for different nodes with the same URI,
			// size, color and flags are therefore merged.
			DrawableBuild drawableBuild = (DrawableBuild) object;
			return mResId == drawableBuild.mResId &&
				(mUri != null && drawableBuild.mUri != null?mUri.equals(drawableBuild.mUri) : mUri == drawableBuild.mUri) &&
				mWidth == drawableBuild.mWidth &&
				mHeight == drawableBuild.mHeight &&
				mColor == drawableBuild.mColor &&
				mAskToVm == drawableBuild.mAskToVm &&
				mIgnoreCache == drawableBuild.mIgnoreCache &&
				mScaleDrawable == drawableBuild.mScaleDrawable;
		}

		/**
		 * Ask for a Drawable to the Drawable Factory
		 */
		public void fire() {
			Log.v("public void fire()");
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Ask for ", this);

			// Must run before the duplicate search, since equals() compares mColor. The node must
			// be an AbstractNode.
			setIconColorDrawableFactory((AbstractNode) mNode);

			synchronized (mDrawableRequestQueue) {
				if (!mIgnoreCache) {
					// An equal queued build takes over this build's requesters, and this build is
					// dropped.
					for (DrawableBuild drawableBuild : mDrawableRequestQueue) {
						if (drawableBuild.equals(this)) {
							Log.d("[CLIENT][DRAWABLE-FACTORY]  Add requester for ", mUri, " to a pending drawable request object");
							drawableBuild.mRequesters.addAll(mRequesters);
							return;
						}
					}
					// This does not return. The build still goes on to the cache check and the
					// queue.
					if (mCurrentDrawableBuild != null && mCurrentDrawableBuild.equals(this)
						&& !mCurrentDrawableBuild.mOnDrawableRetrievedCalled) {
						mCurrentDrawableBuild.mRequesters.addAll(mRequesters);
					}
					if (mUri != null) {
						Bitmap bitmap = findBitmapInCache(this);
						if (bitmap != null) {
							Log.d("[CLIENT][DRAWABLE-FACTORY]  Loaded image '", mUri.toString(), "' from memory cache");
							onBitmapRetrieved(this, bitmap, LoadedBy.MEMORY_CACHE);
							return;
						}
					}
				}
				// Builds that ignore the cache are always queued, without merging or cache lookup.
				mDrawableRequestQueue.add(this);
			}
		}

		/**
		 * Resolve the Drawable Uri
		 */
		private void proceed() {
			Log.v("private void proceed()");
			Log.d("[CLIENT][DRAWABLE-FACTORY]  Proceed ", this);
			// An empty URI is handled like a missing one, falling back to the resource id.
			if (mUri != null && !mUri.toString().isEmpty()) {
				if (mUri.getScheme() == null) {
					File imageFile = new File(mUri.toString());

					// Not an existing absolute file: look it up in the file search path
					if (!imageFile.exists() || !imageFile.isAbsolute()) {
						// Uri for local resources ex 'login/genero.png'
						if (mActivity.getDvmConnection() != null) {
							// Without a DVM connection the original File is kept and decoded even
							// if it does not exist.
							imageFile = null;
							for (String path : mActivity.getDvmConnection().getFileSearchPath()) {
								String name = mUri.toString();
								File candidate = new File(path, name);
								if (!candidate.exists()) {
									for (String str : IMAGE_EXTENSIONS_LIST) {
										candidate = new File(path, name + str);
										if (candidate.exists()) {
											imageFile = candidate;
											break;
										}
									}
								} else {
									imageFile = candidate;
								}
								if (imageFile != null) {
									break;
								}
							}
						}
					}

					if (imageFile != null) {
						// Load image from the local file
						BitmapHelper bitmapHelper = BitmapHelper.create().setFile(imageFile).setMaxSize(MAX_BOUNDS_SIZE);
						if (hasBounds()) {
							bitmapHelper.setRequestedWidth(mWidth);
							bitmapHelper.setRequestedHeight(mHeight);
						}
						Bitmap bitmap = bitmapHelper.decode();
						if (mScaleDrawable && hasBounds()) {
							bitmap = BitmapHelper.scale(mUri.toString(), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
						}
						if (bitmap != null) {
							onBitmapRetrieved(this, bitmap, LoadedBy.FILE);
						}
					} else {
						// Not found locally: either ask the DVM for a file transfer or try the
						// name as a built-in icon.
						if (mAskToVm) {
							askToResourcesCache(mResourcesCacheManager, this);
						} else {
							// Maybe it's a font
							IIcon wantedIcon = GeneroIconic.Icon.findIcon(mUri.toString());
							if (wantedIcon != null) {
								GeneroIconicsDrawable generoIconicsDrawable = new GeneroIconicsDrawable(mActivity);
								generoIconicsDrawable.icon(wantedIcon);
								generoIconicsDrawable.color(mColor);
								if (hasBounds()) {
									generoIconicsDrawable.sizePx(Math.max(mHeight, mWidth));
								}
								onDrawableRetrieved(this, generoIconicsDrawable, LoadedBy.FONT);
							} else {
								onBitmapRetrieved(this, null, LoadedBy.NOT_FOUND);
							}
						}
					}
				} else {

					String scheme = mUri.getScheme();
					if (scheme.equals("font")) {
						// Fonts are still loading, so the request is parked and this build sends
						// no callback itself. The counter is read under the list lock, so a release
						// cannot pass between the check and the parking.
						synchronized (mWaitingFontDrawableRequests) {
							if (isWaitingForFont()) {
								mWaitingFontDrawableRequests.add(new FontDrawableRequest(mRequesters, mUri, mNode, mWidth, mHeight, mColor));
								return;
							}
						}

						GeneroIconicsDrawable generoIconicsDrawable = findFontAndTransformToDrawable(mUri, mColor);
						if (hasBounds() && generoIconicsDrawable != null) {
							generoIconicsDrawable.sizePx(Math.max(mHeight, mWidth));
						}
						onDrawableRetrieved(this, generoIconicsDrawable, LoadedBy.FONT);
					} else if (Arrays.asList(AVAILABLE_HTTP_SCHEMES).contains(scheme.toLowerCase(Locale.getDefault()))) {
						askToResourcesCache(mHTTPResourcesCacheManager, this);
					}
					else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
						BitmapHelper bitmapHelper = BitmapHelper.create().setPath(getPathFromContentUri(mActivity, mUri)).setMaxSize(MAX_BOUNDS_SIZE);
						if (hasBounds()) {
							bitmapHelper.setRequestedWidth(mWidth);
							bitmapHelper.setRequestedHeight(mHeight);
						}
						Bitmap bitmap = bitmapHelper.decode();
						if (mScaleDrawable && hasBounds()) {
							bitmap = BitmapHelper.scale(mUri.toString(), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
						}
						if (bitmap != null) {
							onBitmapRetrieved(this, bitmap, LoadedBy.CONTENT);
						}
					}
					else {
						// Unknown schemes are sent to the DVM only when allowed, otherwise no
						// callback is sent.
						if (mAskToVm) {
							askToResourcesCache(mResourcesCacheManager, this);
						}
					}
				}
			} else {
				// Resource id
				if (mResId != -1) {
					Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), mResId);
					if (mScaleDrawable && hasBounds()) {
						bitmap = BitmapHelper.scale(String.valueOf(mResId), bitmap, mWidth, mHeight, MAX_BOUNDS_SIZE);
					}
					if (bitmap != null) {
						onBitmapRetrieved(this, bitmap, LoadedBy.RESOURCE);
						return;
					} else {
						Log.e("[CLIENT][DRAWABLE-FACTORY] Resource ID '", String.valueOf(mResId), "' not found");
					}
				}
				onBitmapRetrieved(this, null, LoadedBy.NOT_FOUND);
			}
		}

		@Nullable
		private String getDefaultTTFColorFromStyleAttribute(AbstractNode abstractNode){
			if(abstractNode != null){
				String defaultTTFColor = abstractNode.getStyleAttributeString(STYLE_DEFAULT_TTF_COLOR);
				if(defaultTTFColor != null && !defaultTTFColor.isEmpty()){
					return defaultTTFColor;
				}
			}
			return null;
		}

		/**
		 * Set color drawable factory
		 */
		private void setIconColorDrawableFactory(AbstractNode node) {
			Log.v("private void setIconColorDrawableFactory(node='", node, "')");
			// Color priority: a color in the font URI, then the defaultTTFColor style, then the
			// controller fallback color. A fallback of 0 means the theme colorAccent, or gray if
			// it is missing. With no controller the color is black.
			int iconColorDrawableFactory = Color.BLACK;
			boolean hasFontColor = false;
			if (mUri != null) {
				String scheme = mUri.getScheme();
				if (scheme != null && scheme.equals("font") && hasFontColor(mUri)) {
					hasFontColor = true;
					iconColorDrawableFactory = findFontColor(mUri);
				}
			}

			if (!hasFontColor) {
				// Retrieving path of color style at first
				String defaultTTFColor = getDefaultTTFColorFromStyleAttribute(node);
				// If there is no style path -> get hint font color
				if (defaultTTFColor != null){
					iconColorDrawableFactory = StyleHelper.stringColorToColorId(defaultTTFColor);
				} else {
					if (node.getController() != null) {
						int fallBackColor = node.getController().getFallBackColor();
						if (fallBackColor == 0) {
							iconColorDrawableFactory = ActivityHelper.getAttribute(node.getApplication().getActivity(), R.attr.colorAccent)
								.getColor(0, Color.GRAY);
						} else {
							iconColorDrawableFactory = fallBackColor;
						}
					}
				}
			}
			setColor(iconColorDrawableFactory);
		}
	}
}
