package com.taltatia.mortar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The splash image, shown by the engine while it starts and while it reloads after the surface
 * was lost.
 */
public class SplashScreen
{
    /**
     * An image decoded from a raw resource into bytes the engine takes as they are: RGBA when the
     * image has alpha, else RGB, rows from the top. Pixels stays null when the image can't be read.
     */
    public static class RawPixelData
    {
        public byte[] Pixels = null;
        public int Width = 0;
        public int Height = 0;
        public boolean HasAlpha = false;

        public void Load(Context context, int rawId)
        {
            Bitmap bitmap = null;
            InputStream input = context.getResources().openRawResource(rawId);
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }
            finally
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                }
            }

            if (bitmap == null)
            {
                Log.e("taltatia.Mortar", "Failed to decode the splash image");
                return;
            }

            Width = bitmap.getWidth();
            Height = bitmap.getHeight();
            HasAlpha = bitmap.hasAlpha();

            int[] colors = new int[Width * Height];
            bitmap.getPixels(colors, 0, Width, 0, 0, Width, Height);
            bitmap.recycle();

            int bytesPerPixel = HasAlpha ? 4 : 3;
            Pixels = new byte[colors.length * bytesPerPixel];
            for (int i = 0; i < colors.length; i++)
            {
                int color = colors[i];
                int offset = i * bytesPerPixel;
                Pixels[offset] = (byte) (color >> 16);
                Pixels[offset + 1] = (byte) (color >> 8);
                Pixels[offset + 2] = (byte) color;
                if (HasAlpha)
                {
                    Pixels[offset + 3] = (byte) (color >>> 24);
                }
            }
        }
    }
}
