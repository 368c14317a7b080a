package fi.solrato.mobiili.android.util;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Application specific image loading configuration.
 *
 */
@GlideModule
public class PTGlideModule extends AppGlideModule
{
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        // The decoder's output type SVG is the transcoder's input type, so both registrations must
        // stay paired: streams decode to SVG, and SVG becomes a PictureDrawable.
        registry.register(SVG.class, PictureDrawable.class, new SvgTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    /**
     * The limit 104857600 is 100 × 1024 × 1024 bytes.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder)
    {
        // 100 MB disk cache
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 104857600L));
    }

    @Override
    public boolean isManifestParsingEnabled()
    {
        return false;
    }

    /**
     * Class required by Glide for decoding resources for SVG loading
     *
     */
    public static class SvgDecoder implements ResourceDecoder<InputStream, SVG>
    {
        @Override
        public Resource<SVG> decode(InputStream source, int width, int height, Options options) throws IOException
        {
            try
            {
                // Only an SVGParseException is rethrown as IOException, with its cause kept. Width and
                // height are not used.
                SVG svg = SVG.getFromInputStream(source);
                return new SimpleResource<>(svg);
            }
            catch(SVGParseException ex)
            {
                throw new IOException("Error loading SVG from InputStream", ex);
            }
        }

        @Override
        public boolean handles(InputStream source, Options options)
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
    public static class SvgTranscoder implements ResourceTranscoder<SVG, PictureDrawable>
    {
        @Override
        public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode, Options options)
        {
            SVG svg = toTranscode.get();
            Picture picture = svg.renderToPicture();
            PictureDrawable drawable = new PictureDrawable(picture);
            return new SimpleResource<>(drawable);
        }
    }
}
