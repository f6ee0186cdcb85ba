package com.torberex.gma.client.controllers;

import android.graphics.Typeface;
import android.net.Uri;

import com.torberex.gma.client.cache.AbstractCacheManager;
import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.client.model.ImageFontNode;
import com.torberex.gma.core.android.Log;

import java.io.File;

/**
 * Controller for an image font node. It loads the font file named by HREF from the resources cache
 * and registers its typeface with the drawable factory under the node's name.
 */
public class ImageFontController extends AbstractController {
    // CHECKSTYLE:OFF
    public static final String FONT_EXTENSIONS = ".ttf;.TTF;";
    // CHECKSTYLE:ON
    
    private final ImageFontNode mImageFontNode;
    private File mFontFile;

    /**
     * Font drawable requests are held from construction until a typeface has been registered.
     */
    public ImageFontController(ImageFontNode imageFontNode) {
        super(imageFontNode);
        Log.v("public ImageFontController(imageFontNode='", imageFontNode, "')");
        mImageFontNode = imageFontNode;

        // the drawable factory holds font drawable requests until the font file has been loaded
        mImageFontNode.getApplication().getDrawableFactory().waitForFontFile();
    }

    @Override
    public final void onSetAttribute(AbstractNode.AttributeType attributeType) {
        Log.v("public void onSetAttribute(attributeType='", attributeType, "')");

        switch (attributeType) {
        case HREF:
            String uri = mImageFontNode.getAuiHref();
            String fontName = mImageFontNode.getAuiName();

            // normalize backslashes to forward slashes
            uri = uri.replace('\\', '/');
            Uri fontHrefUri = Uri.parse(uri);

            AbstractCacheManager.Response response = getApplication().getResourcesCacheManager().askForResource(
                    getActivity().getDvmConnection(), fontHrefUri.toString());

            // On a failed response no typeface is registered and getFontFile keeps returning null.
            if (response.isOK()) {
            	mFontFile = response.getFile();
                Typeface typeface = Typeface.createFromFile(mFontFile);
                // The typeface is registered before held requests are released, so they resolve
                // against this font.
                getApplication().getDrawableFactory().setFontTypeface(typeface, fontName);
            }
            // Released either way, so a missing font does not hold the requests of the others.
            mImageFontNode.getApplication().getDrawableFactory().releaseFontDrawableRequests();
       
            break;
        default:
            break;
        }
    }

    public File getFontFile() {
        return mFontFile;
    }
}
