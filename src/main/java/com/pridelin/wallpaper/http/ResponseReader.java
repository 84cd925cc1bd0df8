/*
 * Reads an HTTP entity body fully into memory and decodes it as a String in the given encoding,
 * reporting progress to an optional listener as bytes arrive.
 */
package com.pridelin.wallpaper.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class ResponseReader {
	public Object readString(HttpEntity entity, ProgressListener listener, final String encoding){
		if(entity != null){
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] temp = new byte[1024];
            long transfersize = 0; 
            long rlength = 0; 
			try {
				rlength = entity.getContentLength();
	            InputStream in = entity.getContent();
	            int count = -1;
	            // Each chunk of up to 1024 bytes triggers onProgress with false, and one last call
	            // passes true; the length is negative when unknown.
	            while((count = in.read(temp)) != -1){
	            	os.write(temp, 0, count);
	            	transfersize += count;
	            	if(listener != null){
	            		listener.onProgress(rlength, transfersize, false);
	            	}
	            }
	            if(listener != null){
            		listener.onProgress(rlength, transfersize, true);
            	}
	            byte[] res = os.toByteArray();
	            os.close();
	            in.close();
	            return new String(res, encoding);
			} catch (IOException e) {
				// 不声明受检异常，原样抛给调用者
				throw ResponseReader.<RuntimeException>sneakyThrow(e);
			}
			
        }
		// A null entity returns null without calling the listener.
		return null;
	}

	/**
	 * T is inferred as RuntimeException, so a checked exception escapes undeclared; the caller's
	 * throw is never reached.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
