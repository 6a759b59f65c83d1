// Stand-in for kobjects' org.kobjects.base64.Base64 (no registry serves it). Written for this
// project from its callers: encode without line breaks (it goes into HTTP Basic headers), decode
// skipping whitespace. Hands on to the JDK's java.util.Base64.
package org.kobjects.base64;

public class Base64
{
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s)
    {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
