package com.drarivio.misc;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.entity.Image;
import com.drarivio.http.DrarivioHttp;
import com.drarivio.http.DrarivioHttpRequest;
import com.drarivio.http.DrarivioHttpResponse;
import com.drarivio.providers.DrarivioDatabaseAdapter;
import com.drarivio.util.Utils;
import com.drarivio.widget.DrarivioImageView;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handles loading images out of the database and from resources asynchronously;
 * images not in the database are downloaded from the webserver
 */
public class ImageLoader {

    private static final String BITMAP_EXTRA = "extra.bitmap";
    private static final int HANDLER_MESSAGE_ID = 0;
    public static final String TAG = ImageLoader.class.getSimpleName();
    private Application mContext;
    /**
     * Loads run on a fixed pool of this many worker threads.
     */
    private static int DEFAULT_POOL_SIZE = 3;
    private ThreadPoolExecutor mExecutor;

    /**
     * ctor must pass application variable in order to access resources (drawable images) and access the database
     */
    public ImageLoader(Application c) {
        init(c);
    }

    /**
     * stops all pending loads and releases the context
     */
    public synchronized void shutDown() {
        // shutdownNow interrupts running loads, and setImage then posts nothing. Loads requested
        // afterwards are rejected and logged until init is called again.
        mExecutor.shutdownNow();
        mContext = null;
    }

    /**
     * sets a new reference to be used for accessing resources
     */
    public synchronized void init(Application c) {
        mContext = c;
        // An existing live pool is kept, so calling init again only replaces the context.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
        }
    }

    /**
     * asynchronously loads an image to view, will take defaultResource from view and attempt to download image from Url
     * @param view
     * @param listener - listener for when download is finished
     */
    public void loadImage(DrarivioImageView view, ImageDownloadingListener listener) {
        
        // ImageHandler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the UI thread.
        if (view != null && view.getDrarivioImage() != null) {           
            
            try {
                // The url is captured now, so if the view is rebound to another url before the
                // load ends, this result is dropped.
                mExecutor.execute(new ImageRunnable(view.getDrarivioImage(), new ImageHandler(view, view.getDrarivioImage().getUrl(), listener)));
            } catch (RejectedExecutionException e) {
                Log.e(TAG, e.toString(),e);
            }

        } else {
            Log.d(TAG, "exiting null parameter");
        }
    }

    /**
     * listener for when an image is finished loading
     */
    public interface ImageDownloadingListener {
        public void onFinishedDownloading();
    }

    /**
     * A runnable which will bg tread do the loading of the image, once the image
     * is loaded it will pass the data back using the supplied image handler
     */
    private class ImageRunnable implements Runnable {
        ImageHandler mHandler;
        Image mImage;

        public ImageRunnable(Image image, ImageHandler handler) {
            mHandler = handler;
            mImage = image;
        }

        /**
         * logic for loading the image from either the database or the web, caching downloaded images in the database
         */
        public void run() {
            Log.d(TAG, "Image load requested");
            Bitmap bitmap = null;
            try {
                // Without a url, only the default resource is posted.
                if (mImage.getUrl() == null || mImage.getUrl().equals("")) {
                    setImage(getImageFromResource(mImage.getDefaultResource()));
                    if (DrarivioBaseApplication.isDebugging()) {
                        Log.d(TAG, "setting defualt image");
                    }
                    return;
                } else {
                    // The database is opened only around each access and is not held open during
                    // the download.
                    final DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter.getInstance(mContext);
                    db.open();
                    try {
                        bitmap = db.getImage(mImage.getUrl());
                    } catch (FileNotFoundException e) {
                        // not cached, bitmap stays null and the image is downloaded below
                    }
                    db.close();

                    if (bitmap == null) {
                        Log.d(TAG, String.format("downloading resource %s", mImage.getUrl()));
                        // The default image is posted first as a placeholder, so the listener
                        // fires once for it and again for the downloaded image.
                        setImage(getImageFromResource(mImage.getDefaultResource()));
                        DrarivioHttpRequest req = DrarivioHttp.get(mImage.getUrl());
                        req.expecting(HttpURLConnection.HTTP_OK);
                        DrarivioHttpResponse response = req.send();
                        byte[] data = response.getResponseAsBytes();
                        db.open();
                        db.addImageToDB(mImage.getImageId(), data, mImage.getUrl());
                        db.close();
                        bitmap = Utils.getBitMap(data);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "problem loading image", e);
                return;
            }
            if (DrarivioBaseApplication.isDebugging()) {
                Log.d(TAG, String.format("setting image %s", mImage.getUrl()));
            }
            setImage(bitmap);
        }

        /**
         * Fetches an image from a resource, or NULL if resource wasn't found 
         */
        private Bitmap getImageFromResource(int resource) {
            Bitmap image = null;
            // Returns null when the context has been released by shutDown or the resource id is 0.
            if (mContext != null && resource != 0) {
                try {
                    image = BitmapFactory.decodeResource(mContext.getResources(), resource);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
            return image;
        }

        /**
         * sends an image to the handler to be set on the image view
         * 
         * @param bitmap
         *          bitmap to set
         */
        private void setImage(Bitmap bitmap) {
            final Message m = new Message();
            m.what = HANDLER_MESSAGE_ID;
            final Bundle bundle = new Bundle();
            bundle.putParcelable(BITMAP_EXTRA, bitmap);
            m.setData(bundle);

            // A null bitmap is posted too, which clears the view. Nothing is posted once the
            // worker thread has been interrupted.
            if (!Thread.currentThread().isInterrupted()) {
                mHandler.sendMessage(m);
            }
        }
    }

    /**
     * handles the response from the async load handler
     */
    private static class ImageHandler extends Handler {
        private DrarivioImageView mImageView;
        private String mUrl;
        private ImageDownloadingListener mListener;

        public ImageHandler(DrarivioImageView view, String url, ImageDownloadingListener listener) {
            mImageView = view;
            mUrl = url;
            mListener = listener;
        }

        @Override
        public final void handleMessage(Message msg) {
            if (msg.what == HANDLER_MESSAGE_ID) {
                handleImageLoadedMessage(msg);
            }
        }

        /**
         * called when an image is loaded, will call down to handleImageLoaded and then notify the listener,
         * even if the image wasn't set
         * 
         * @param msg
         */
        protected final void handleImageLoadedMessage(Message msg) {
            final Bundle data = msg.getData();
            final Bitmap bitmap = (Bitmap) data.getParcelable(BITMAP_EXTRA);
            // The listener is notified even when the image was not set.
            handleImageLoaded(bitmap, msg);

            if (mListener != null) {
                mListener.onFinishedDownloading();
            }
        }

        /**
         * called after an image is loaded, sets the image if the view's url hasn't changed
         * 
         * @param bitmap
         *          the bitmap to set
         * @param msg
         *          the passed in message
         * @return
         *          true if the image was set
         *          false if the view no longer shows this url
         */
        protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
            // A null url always sets the bitmap; otherwise the view must still show the url it had
            // when the load started.
            if (mUrl != null && !mUrl.equals(mImageView.getUrl())) {
                Log.d(TAG, "didn't set image no longer valid");
                return false;
            }
            mImageView.setImageBitmap(bitmap);
            return true;
        }
    }

}
