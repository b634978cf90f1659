/*
 * Writes HTTP responses to an accepted socket, choosing one of four body sources in the public
 * `post`: queued temp files, an SMB random-access file, an input stream, or a byte array. Each
 * path writes the header with Content-Length set to the requested length, then CRLF, then the
 * body, optionally as chunks. For large SMB content with external storage mounted, a background
 * thread copies the file into temp files queued on the `HTTPResponse`, while the calling thread
 * streams and deletes them. The two threads coordinate only through the response's queue and its
 * stop/end flags.
 */
package org.cybergarage.http;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;

import jcifs.smb.SmbException;
import jcifs.smb.SmbRandomAccessFile;

import org.cybergarage.util.Debug;

public class HTTPSocket {

	private Socket socket = null;

	private InputStream sockIn = null;
	private OutputStream sockOut = null;

	/**
	 * Responses longer than 5 MiB (5,242,880 bytes) take the temp-file path in `postTempFile`,
	 * provided external storage is mounted.
	 */
	private static int MAX_REQUEST_LENGTH = 5 * 1024 * 1024;

    /**
     * While the reader still has files queued, the writer keeps appending to one temp file until
     * it passes 20 MiB before queueing it.
     */
    private static int MAX_TEMP_SIZE = 20 * 1024 * 1024;

    /**
     * Limits consecutive empty polls in `readTempFile`: 200 waits of 500 ms each give up after
     * about 100 seconds with no usable file.
     */
    private int maxRnt = 200;

    public HTTPSocket(Socket socket)
	{
		setSocket(socket);
		open();
	}
	
	/**
	 * Shares the socket and both stream objects without calling `open`, so closing either
	 * HTTPSocket closes them for both.
	 */
	public HTTPSocket(HTTPSocket socket)
	{
		setSocket(socket.getSocket());
		setInputStream(socket.getInputStream());
		setOutputStream(socket.getOutputStream());
	}
	
	/**
	 * Runs `close` when this object is collected; because the streams can be shared with a copy,
	 * collection also closes them for that copy.
	 */
	public void finalize()
	{
		close();
	}

	////////////////////////////////////////////////
	//	Socket
	////////////////////////////////////////////////

	private void setSocket(Socket socket)
	{
		this.socket = socket;
	}
	
	public Socket getSocket()
	{
		return socket;
	}
	
	public String getLocalAddress() 
	{
		return getSocket().getLocalAddress().getHostAddress();
	}
	
	public int getLocalPort() 
	{
		return getSocket().getLocalPort();
	}
		
	////////////////////////////////////////////////
	// Stream
	////////////////////////////////////////////////

	private void setInputStream(InputStream in)
	{
		sockIn = in;
	}
	
	public InputStream getInputStream()
	{
		return sockIn;
	}

	private void setOutputStream(OutputStream out)
	{
		sockOut = out;
	}
	
	private OutputStream getOutputStream()
	{
		return sockOut;	
	} 
	
	////////////////////////////////////////////////
	// Basic Methods
	////////////////////////////////////////////////
	
	public boolean open()
	{
		Socket sock = getSocket();
		try {
			sockIn = sock.getInputStream();
			sockOut = sock.getOutputStream();
		}
		catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Closes input, output, then the socket. An exception returns false at once, so any later
	 * steps are skipped.
	 */
	public boolean close()
	{
		try {
			if (sockIn != null) {
				sockIn.close();
			}
			if (sockOut != null) {
				sockOut.close();
			}
			getSocket().close();
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the slice `content[offset, offset+length)` as the body. With chunking, the whole slice
	 * is one chunk, e.g. length 300 gives the size line "12c", followed by the "0" last-chunk
	 * marker.
	 */
	private boolean post(HTTPResponse httpRes,byte[] content, long offset, long length, boolean onlyHeader)
	{	
		Calendar cal = Calendar.getInstance();
		httpRes.setDate(cal);
		OutputStream out = getOutputStream();
		try {
			httpRes.setContentLength(length);
			out.write(httpRes.getHeader().getBytes());
			out.write(HTTP.CRLF.getBytes());
			// In header-only mode, only the header and blank line are sent, yet Content-Length
			// still announces `length` bytes.
			if (onlyHeader == true)
				out.flush();
			else {
				boolean isChunked = httpRes.isChunked();
				if (isChunked == true) {
					out.write(Long.toHexString(length).getBytes());
					out.write(HTTP.CRLF.getBytes());
				}
				// `offset` and `length` are cast to int; a slice outside the array makes `write`
				// throw, and the method returns false.
				out.write(content,(int)offset,(int)length);
				if (isChunked == true) {
					out.write(HTTP.CRLF.getBytes());
					out.write("0".getBytes());
					out.write(HTTP.CRLF.getBytes());
				}
				out.flush();
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Copies up to `length` bytes from the stream after skipping `offset` bytes, using
	 * buffer-sized reads.
	 */
	private boolean post(HTTPResponse httpRes ,InputStream in, long offset, long length, boolean onlyHeader)
	{	
		try {
			Calendar cal = Calendar.getInstance();
			httpRes.setDate(cal);
			OutputStream out = getOutputStream();

			httpRes.setContentLength(length);
			out.write(httpRes.getHeader().getBytes());
			out.write(HTTP.CRLF.getBytes());
			if (onlyHeader){
				out.flush();
				return true;
			}

			boolean isChunked = httpRes.isChunked();	
			if(0 < offset) { 
				in.skip(offset);	
			}
			
			int buf = HTTP.getChunkSize();
			byte readBuf[] = new byte[buf];
			long readSize = 0;
			
			// Each read asks for min(remaining, buffer). With a buffer of 8192 and length 20000,
			// reads request 8192, 8192, then 3616; then remaining is 0, a zero-length read returns
			// 0, and the loop ends.
			long contentLen = (length > buf ? buf : length) ;
			
			int readLen = in.read(readBuf, 0, (int) contentLen);
			while (readLen > 0) {
				// Stops once `length` bytes have been sent even if the stream has more, though the
				// shrinking read size normally reaches zero first.
				if (readSize >= length) {
					break;
				}
				if (isChunked == true) {
					out.write(Long.toHexString(readLen).getBytes());
					out.write(HTTP.CRLF.getBytes());
				}
				out.write(readBuf, 0, readLen);
				if (isChunked == true) {
					out.write(HTTP.CRLF.getBytes());
				}
				
				readSize += readLen;
				contentLen = length - readSize;
				contentLen = (contentLen > buf ? buf : contentLen) ;
				readLen = in.read(readBuf, 0, (int) contentLen);
			}
			
			if (isChunked == true) {
				out.write("0".getBytes());
				out.write(HTTP.CRLF.getBytes());
			}			
			out.flush();
			
		}
		catch (IOException e) {
		}
		
		return true;
	}
	
	/**
	 * Same flow as the stream version, but reads from the response's SMB random-access file via
	 * `readAccessFile`. The file is closed in `finally`, including after a header-only return.
	 */
	private boolean postAccessFile(HTTPResponse httpRes, long offset, long length,  boolean onlyHeader) {
	    SmbRandomAccessFile contentAccessFile = httpRes.getContentAccessFile();
        try {
            Calendar cal = Calendar.getInstance();
            httpRes.setDate(cal);
            OutputStream out = getOutputStream();
            httpRes.setContentLength(length);
            out.write(httpRes.getHeader().getBytes());
            out.write(HTTP.CRLF.getBytes());
            if (onlyHeader){
                out.flush();
                return true;
            }
            boolean isChunked = httpRes.isChunked(); 
            if(0 < offset) { 
                // `seek` positions the file at the absolute byte offset; with offset 0 the file is
                // left where it is.
                contentAccessFile.seek(offset);  
            }
            
            readAccessFile(out, httpRes, contentAccessFile, offset, length, isChunked);
            
            if (isChunked == true) {
                out.write("0".getBytes());
                out.write(HTTP.CRLF.getBytes());
            }           
            out.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }finally{
            try {
                if (contentAccessFile != null){
                    contentAccessFile.close();
                }
            } catch (SmbException e) {
                e.printStackTrace();
            }
        }
        
        return true;
    }
	
    /**
     * The first read goes straight to the file; later reads go through `read`, which can reopen
     * the file. `offset` advances by each read so a reopened file resumes at the next unsent byte:
     * starting at 1000, it is 5096 after a 4096-byte read.
     */
    private void readAccessFile(OutputStream out, HTTPResponse httpRes, SmbRandomAccessFile contentAccessFile, long offset, long length, boolean isChunked)
            throws Exception {
        int buf = HTTP.getChunkSize();
        byte readBuf[] = new byte[buf];
        long readSize = 0;
        
        long contentLen = (length > buf ? buf : length) ;
        
        int readLen = contentAccessFile.read(readBuf, 0, (int) contentLen);
        while (readLen > 0) {
            if (readSize >= length) {
                break;
            }
            if (isChunked == true) {
                out.write(Long.toHexString(readLen).getBytes());
                out.write(HTTP.CRLF.getBytes());
            }
            out.write(readBuf, 0, readLen);
            if (isChunked == true) {
                out.write(HTTP.CRLF.getBytes());
            }
            
            readSize += readLen;
            contentLen = length - readSize;
            contentLen = (contentLen > buf ? buf : contentLen) ;
            offset +=readLen;
            readLen = read(httpRes, contentAccessFile, readBuf, contentLen, offset);
        }
    }
	
    /**
     * On a failed read, closes the file, has the response create a new access file, seeks it to
     * `offset`, and retries recursively. If no new file is produced, the original exception is
     * rethrown.
     */
    private int read(HTTPResponse httpRes, SmbRandomAccessFile contentAccessFile, byte[] readBuf, long contentLen,
            long offset) throws Exception{
        try {
            return contentAccessFile.read(readBuf, 0, (int)contentLen);
        } catch (Exception e) {
            Debug.warning("file read error :" + e.getMessage());
            if (contentAccessFile != null)
                contentAccessFile.close();
            httpRes.createAccessFile();
            // The reopened file lives only in this call's parameter; the caller's variable keeps
            // pointing at the file passed in.
            contentAccessFile = httpRes.getContentAccessFile();
            if (contentAccessFile != null) {
                try {
                    contentAccessFile.seek(offset);
                } catch (SmbException e1) {
                    Debug.warning("file seek erro: " + e1.getMessage());
                    throw e1;
                }
                Debug.message("httpRes read again: " + contentAccessFile);
                Debug.message("httpRes reset seek: " + offset);
                return read(httpRes, contentAccessFile, readBuf, contentLen, offset);
            } else {
                throw e;
            }

        }
    }
    
    /**
     * Sends the header, then either runs the temp-file pipeline (`writeTempFile` on a new thread,
     * `readTempFile` on this one) or falls back to `readAccessFile`. Exceptions are logged, and
     * true is always returned.
     */
    private boolean postTempFile(final HTTPResponse httpRes, final long offset, final long length, boolean onlyHeader) {
        Debug.message("===========post TempFile================");
        SmbRandomAccessFile contentAccessFile = httpRes.getContentAccessFile();
        try {
            Calendar cal = Calendar.getInstance();
            httpRes.setDate(cal);
            OutputStream out = getOutputStream();
            httpRes.setContentLength(length);
            
            out.write(httpRes.getHeader().getBytes());
            out.write(HTTP.CRLF.getBytes());
            if (onlyHeader){
                out.flush();
                return true;
            }
            boolean isChunked = httpRes.isChunked(); 
            if(0 < offset) { 
                contentAccessFile.seek(offset);  
            }
           
            // The temp-file route needs both a length above `MAX_REQUEST_LENGTH` and mounted
            // external storage; otherwise the file is streamed directly.
            if (length > MAX_REQUEST_LENGTH && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                writeTempFile(httpRes, contentAccessFile, offset, length);
                readTempFile(out, httpRes, contentAccessFile, length, isChunked);
            }else{
                readAccessFile(out, httpRes, contentAccessFile, offset, length, isChunked);
            }
            
            if (isChunked == true) {
                out.write("0".getBytes());
                out.write(HTTP.CRLF.getBytes());
            }           
            out.flush();
        }
        catch (Exception e) {
            Debug.warning(e.getMessage());
        }finally{
            try {
                if (contentAccessFile != null){
                    contentAccessFile.close();
                }
            } catch (IOException e) {
                Debug.warning(e.getMessage());
            }
            Debug.message("===========On Finish================");
        }
        return true;
    }
    
    
    /**
     * On a new thread, reads the SMB file from its current position until `read` returns -1 or the
     * response reports stop, not stopping at `contentLength`. Each finished piece is queued with
     * `addTempFile`, and `setPlayEnd` is called when the loop ends.
     */
    private void writeTempFile(final HTTPResponse httpRes, final SmbRandomAccessFile contentAccessFile, final long contentOffset, final long contentLength){
        new Thread(new Runnable() {
            public void run() {
                File file = Environment.getExternalStorageDirectory();
                File dir = new File(file, "SuperdiskAnysave/video/");
                if (!dir.exists()){
                    dir.mkdirs();
                }
                
                long offset = contentOffset;
                int buf = HTTP.getChunkSize();
                long bufLong = (long)buf;
                int readLen = 0;
                // Every read uses this size: the chunk size, or `contentLength` if smaller.
                long contentLen = (bufLong >= contentLength ? contentLength : bufLong);
                long totalSize = 0;
                byte[] readBuf = new byte[buf];
                // a temp file is handed over once it exceeds five reads, unless others are still queued
                long fileSizeNeed = 5* contentLen;
                
                OutputStream fileout = null;
                File outfile = null;
                try {
                    readLen = contentAccessFile.read(readBuf, 0, (int)contentLen);
                    while(readLen != -1){
                        if(httpRes.isStop()){
                            break;
                        }
                        
                        // When the response reports its queue is full, nothing is read; the thread
                        // sleeps 5 s, then rechecks stop and queue state.
                        if(!httpRes.tempQueueIsMax()){
                            if(outfile == null){
                                // The file is named after the current time in milliseconds, under
                                // the app folder on external storage.
                                outfile = new File(dir, Calendar.getInstance().getTime().getTime() + ".temp");
                                if(!outfile.exists()){
                                    outfile.createNewFile();
                                }
                            }
                            if (fileout == null){
                                fileout = new FileOutputStream(outfile);  
                            }
                            
                            fileout.write(readBuf,0,readLen);
                            totalSize += readLen;
                            offset += readLen;
                            
                            // With a read size of 65536, `fileSizeNeed` is 327680. With an empty
                            // queue, the first file is queued after the sixth write (393216 >
                            // 327680), and every later file after each single write. If
                            // `contentLength` does not exceed `fileSizeNeed`, the first clause is
                            // always false, so each read becomes its own file while the queue is
                            // empty.
                            if((contentLength > fileSizeNeed && totalSize <= fileSizeNeed) || !httpRes.tempQueueIsEmpty()){
                                if (totalSize > MAX_TEMP_SIZE) {
                                    if (fileout != null){
                                        fileout.flush();
                                        fileout.close();
                                    }
                                    Debug.message("add temp file: " + outfile + "  size: " + outfile.length());
                                    httpRes.addTempFile(outfile);
                                    totalSize = 0;
                                    outfile = null;
                                    fileout = null;
                                }
                            }else{
                                if (fileout != null) {
                                    fileout.flush();
                                    fileout.close();
                                }
                                Debug.message("add temp file: " + outfile + "  size: " + outfile.length());
                                httpRes.addTempFile(outfile);
                                totalSize = 0;
                                outfile = null;
                                fileout = null;
                            }
                            
                            // write finish do next read
                            readLen = read(httpRes, contentAccessFile, readBuf, contentLen, offset);
                        }else{
                            Thread.sleep(5000);
                        }
                    }
                    // Marks the end, then flushes and queues the last partial file so its bytes
                    // still reach the reader.
                    httpRes.setPlayEnd();
                    if (fileout != null){
                        fileout.flush();
                        fileout.close();
                    }
                    if (outfile != null) {
                        httpRes.addTempFile(outfile);
                    }
                    Debug.message("play end");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    
    /**
     * Drains the response's temp-file queue, streaming each file in chunk-sized pieces and then
     * deleting it. Stops when the response reports no queue, or after `maxRnt` consecutive polls
     * find no existing file. A `SocketException` calls `httpRes.stop()`, which the writer thread
     * checks before each read.
     */
    private void readTempFile( OutputStream out, HTTPResponse httpRes, SmbRandomAccessFile contentAccessFile, long contentLength,
            boolean isChunked){
        Debug.message("===== readTemp =====");
        int buf = HTTP.getChunkSize();
        long bufLong = (long)buf;
        byte[] readBuf = new byte[buf];
        InputStream bufferedInputStream = null;
        long contentLen =  (bufLong >= contentLength ? contentLength : bufLong);
        int readLen = 0;
        int rnt = 0;
        while (true) {
            if (!httpRes.hasTempFileQueue()){
                break;
            }else{
                File playFile = httpRes.pollTempFile();
                Debug.message("playFile : " + playFile);
                if(playFile != null && playFile.exists()){
                    try {
                        bufferedInputStream = new FileInputStream(playFile);
                        readLen = bufferedInputStream.read(readBuf,0,(int)contentLen);
                        while(readLen != -1){
                            if (isChunked == true) {
                                out.write(Long.toHexString(readLen).getBytes());
                                out.write(HTTP.CRLF.getBytes());
                            }
                            out.write(readBuf,0,readLen);
                            if (isChunked == true) {
                                out.write(HTTP.CRLF.getBytes());
                            }
                          // Recomputes the same read size on each pass; it is always the chunk
                          // size or `contentLength`, whichever is smaller.
                          contentLen = bufLong >= contentLength ? contentLength : bufLong;
                          readLen = bufferedInputStream.read(readBuf,0,(int)contentLen);
                        }
                    } catch (SocketException e) {
                        httpRes.stop();
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The file is deleted even if streaming stopped partway, so its remaining
                        // bytes are not sent later.
                        if (playFile != null && playFile.exists()) {
                            boolean delete = playFile.delete();
                            Debug.message("file delete status " + delete);
                        }
                    }
                    
                    // Resets the empty-poll counter, so the 100-second limit counts only
                    // consecutive misses.
                    rnt = 0;
                }else{
                    rnt++;
                    if(rnt > maxRnt){
                        break;
                    }else{
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
	
	////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////

	public boolean post(HTTPResponse httpRes, long ds, long de, boolean onlyHeader)
	{		
	    if(httpRes.hasTempFile()){
	        return postTempFile(httpRes, ds, de, onlyHeader);
	    }else if(httpRes.hasContentAccessFile()){
	        return postAccessFile(httpRes, ds, de, onlyHeader);
	    }else if (httpRes.hasContentInputStream() == true)
			return post(httpRes, httpRes.getContentInputStream(), ds, de, onlyHeader);
		else 
			return post(httpRes, httpRes.getContent(), ds, de, onlyHeader);

	}

}
