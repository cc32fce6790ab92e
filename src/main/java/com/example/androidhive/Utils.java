package com.example.androidhive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class Utils {
    /**
     * Copies until end of stream in 1024-byte chunks. A read or write error ends the copy with an
     * UncheckedIOException, and neither stream is closed here.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count = is.read(bytes, 0, buffer_size);
              if(count==-1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(IOException ex){ throw new UncheckedIOException(ex); }
    }
}
