/*
 * Implements l_2 by delegation. createExtractors returns the array from a_2.do__3, and a(uri, map)
 * passes this instance, the URI and the map to c0_2.do__3.
 */
package extractor;

import android.net.Uri;

import com.applovin.exoplayer2.e.c0_2;
import com.applovin.exoplayer2.e.h_2;
import com.applovin.exoplayer2.e.l_2;

import java.util.Map;

public final class ExtractorFactory implements l_2
{
    @Override
    public final h_2[] createExtractors()
    {
        return com.applovin.exoplayer2.e.a.a_2.do__3();
    }

    @Override
    public h_2[] a(Uri uri, Map map)
    {
        return c0_2.do__3(this, uri, map);
    }
}
