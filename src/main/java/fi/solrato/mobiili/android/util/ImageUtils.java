package fi.solrato.mobiili.android.util;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import fi.solrato.mobiili.android.main.PoTeApp;
import fi.solrato.mobiili.android.util.model.events.EventQueue;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils
{
    /**
     * One listener instance is shared by every caller of getRequestListener.
     */
    private static ImageRequestListener requestListener = new ImageRequestListener();

    /**
     * saves bitmap from param into a file and return the path, in case of errors, return null
     *
     * @param bitmap original bitmap
     * @param fileName name of the saved image
     * @return the path of the saved image
     */
    public static String saveBitmap(Bitmap bitmap, String fileName)
    {
        // Up to Android 9 this writes to the shared public Pictures directory, later to the app's
        // own files. An existing file with the same name is replaced.
        File sdCard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PoTeApp.getAppContext().getFilesDir()
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(sdCard, fileName);
        // The path is taken before writing and set to null on any failure, so a non-null return
        // means the write and close both completed.
        String dirPath = file.getAbsolutePath();
        if(file.exists())
        {
            file.delete();
        }
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                dirPath = null;
            }
            out.flush();
            // Closing inside try lets a close failure reach the catch and yield null. closeQuietly
            // in finally covers the paths where an earlier step threw.
            out.close();
        }
        catch(Exception ex)
        {
            dirPath = null;
        }
        finally
        {
            if (out != null)
            {
                okhttp3.internal.Util.closeQuietly(out);
            }
        }

        return dirPath;
    }


    public static ImageRequestListener getRequestListener()
    {
        return requestListener;
    }

    /**
     * Event dispatched when an image fails to load
     */
    public static class ImageLoadFailedEvent implements EventQueue.Event { }

    public static class ImageRequestListener implements RequestListener<Bitmap>
    {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource)
        {
            // Every call, whatever its arguments, posts an ImageLoadFailedEvent to the app-wide
            // EventQueue.
            PoTeApp.getSingleton(EventQueue.class).dispatch(new ImageLoadFailedEvent());
            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
        {
            return false;
        }
    }
}
