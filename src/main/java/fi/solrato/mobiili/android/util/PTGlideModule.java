package fi.solrato.mobiili.android.util;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import c1.h_2;

import com.bumptech.glide.d_2;
import com.bumptech.glide.j_2;

import e1.v_2;

import g1.f_2;

import java.io.IOException;
import java.io.InputStream;

import k1.m_2;

import q1.e_2;

import r1.a_2;

import z1.g_2;

/**
 * Application specific image loading configuration.
 *
 */
public class PTGlideModule extends a_2
{
    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, j_2 registry)
    {
        // The decoder's output type g_2 is the transcoder's input type, so both registrations must
        // stay paired: streams decode to g_2, and g_2 becomes a PictureDrawable.
        registry.q(g_2.class, PictureDrawable.class, new SvgTranscoder())
                .c(InputStream.class, g_2.class, new SvgDecoder());
    }

    /**
     * The limit 104857600 is 100 × 1024 × 1024 bytes.
     */
    @Override
    public void b(Context context, d_2 builder)
    {
        // 100 MB disk cache
        builder.b(new f_2(context, 104857600L));
    }

    @Override
    public boolean c()
    {
        return false;
    }

    /**
     * Class required by Glide for decoding resources for SVG loading
     *
     */
    public static class SvgDecoder implements c1.j_2<InputStream, g_2>
    {
        @Override
        public v_2<g_2> a(InputStream source, int width, int height, h_2 options) throws IOException
        {
            try
            {
                // Only a z1.j_2 failure is rethrown as IOException, with its cause kept. Width and
                // height are not used.
                g_2 svg = g_2.h(source);
                return new m_2<>(svg);
            }
            catch(z1.j_2 ex)
            {
                throw new IOException("Error loading SVG from InputStream", ex);
            }
        }

        @Override
        public boolean b(InputStream source, h_2 options)
        {
            // Every stream is accepted here, so a stream that is not valid SVG fails only during
            // decoding.
            return true;
        }
    }

    /**
     * Class required by Glide for handling SVG resources.
     *
     */
    public static class SvgTranscoder implements e_2<g_2, PictureDrawable>
    {
        @Override
        public v_2<PictureDrawable> a(v_2<g_2> toTranscode, h_2 options)
        {
            g_2 svg = toTranscode.get();
            Picture picture = svg.k();
            PictureDrawable drawable = new PictureDrawable(picture);
            return new m_2<>(drawable);
        }
    }
}
