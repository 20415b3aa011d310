/*
 * Fetches an image over HTTP, reshapes it to a 3:2 width-to-height frame, stores it as PNG bytes
 * through MessageDao under its URL, and returns the bitmap; the two scale helpers do the
 * reshaping.
 */
package cn.com.lanlano.chsiapp.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.com.lanlano.chsiapp.db.MessageDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

    public static Bitmap downloadAndCache(
            Context context, String url) {
        Bitmap bitmap = null;
        try {
            URL server = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) server
                    .openConnection();
            connection.setReadTimeout(30 * 1000);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                // decodeStream returns null for data it cannot decode; scaleToWidth then throws,
                // and the catch turns that into a null return.
                Bitmap decoded = BitmapFactory.decodeStream(is);
                is.close();

                MessageDao dao = new MessageDao(context);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap = scaleToWidth(decoded, 1.5f);
                // PNG is lossless, so the quality argument 100 has no effect on the stored bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG,
                        100, baos);
                byte[] photo = baos.toByteArray();
                dao.updateNewsPhoto(url, photo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap src, double w, double h) {
        float width = src.getWidth();
        float height = src.getHeight();
        Matrix matrix = new Matrix();
        // Each axis gets its own factor, so the aspect ratio is not kept: a 300x400 source with w
        // 300 and h 200 gets factors 1 and 0.5.
        float scaleWidth = (float) w / width;
        float scaleHeight = (float) h / height;
        matrix.postScale(scaleWidth, scaleHeight);
        src = Bitmap.createBitmap(src, 0, 0,(int) width, (int) height, matrix, true);
        return src;
    }

    public static Bitmap scaleToWidth(Bitmap src, float scaleWidth) {
        int width = src.getWidth();
        double newWidth = width;
        // Width is kept and height becomes width / scaleWidth, so 300 wide with 1.5 gives 300x200,
        // whatever the source height.
        double newHeight = width / scaleWidth;
        return scaleBitmap(src, newWidth, newHeight);
    }

}
