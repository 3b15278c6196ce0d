/*
 * Sends a request with HttpURLConnection on its own thread and hands progress and the response
 * back to owner. Callers queue parts into a singly linked list from firstPart to lastPart and add
 * headers, then call start; setRawBody instead sends one string body and starts the thread itself.
 * In multipart mode send first walks the list through measurePart to get an exact Content-Length
 * and cache each part's header bytes, then walks it again through writePart to stream the same
 * bytes, so both passes must agree on every size. Every write feeds reportProgress, and run turns
 * any exception into a failed onUploadResponse.
 */
package com.pelnono.safebyswann;

import android.content.res.AssetFileDescriptor;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MultipartUploader implements Runnable {
    private static final String DASHES = "--";
    private static final String CRLF = "\r\n";
    private static final byte[] CRLF_BYTES = { (byte) '\r', (byte) '\n'};

    /**
     * One queued part; bytes holds the header block cached by measurePart so writePart sends
     * exactly what was counted.
     */
    private static class Part {
        String name;
        String value;
        int kind;
        byte[] bytes;
        Part next;
    }

    /**
     * PART_TEXT sends its value inside the cached header block, while PART_OTHER or any unknown
     * kind sends only the header block.
     */
    public static final int PART_TEXT = 0;
    public static final int PART_FILE = 1;
    public static final int PART_ASSET = 2;
    public static final int PART_BASE64 = 3;
    public static final int PART_OTHER = 4;

    private static final int STATE_IDLE = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_SENDING = 2;
    private static final int STATE_DONE = 3;

    private String url;
    private String method;
    private wrapper owner;
    private String boundary;
    private OutputStream output;
    private InputStream currentInput;
    private Map<String, String> requestHeaders = new Hashtable<String, String>();
    /**
     * Bytes expected and bytes written so far in the current send; reportProgress compares the
     * two.
     */
    private int totalBytes;
    private int sentBytes;
    private long lastProgressTime;
    private boolean hasRawBody;
    private String rawContentType;
    private String rawBody;

    private Part firstPart, lastPart;

    public MultipartUploader(wrapper owner, String url) {
        this.owner = owner;
        this.url = url;
        this.method = "POST";
    }

    /**
     * Appends through lastPart in constant time, so parts go out in the order they were added.
     */
    private void addPart(String name, String value, int kind){
        Part part = new Part();
        part.name = name;
        part.value = value;
        part.kind = kind;
        part.next = null;
        if (firstPart == null){
            firstPart = part;
        }else{
            lastPart.next = part;
        }
        lastPart = part;
    }

    public void addTextPart(String name, String value){
        addPart(name, value, PART_TEXT);
    }

    public void addFilePart(String name, String path){
        addPart(name, path, PART_FILE);
    }

    public void addAssetPart(String name, String path){
        // Need to prepend asset root to all assets (except for absolute names).
        if (path != null && path.charAt(0) != '/')
            path = "www/" + path;

        // For example "img/a.png" is stored as "www/img/a.png", while "/data/x.png" stays
        // unchanged.
        addPart(name, path, PART_ASSET);
    }

    public void addBase64Part(String name, String base64){
        addPart(name, base64, PART_BASE64);
    }

    /**
     * These are applied before send sets Content-Type and Content-Length, so those two replace any
     * same-named header added here.
     */
    public void addHeader(String key, String value){
        requestHeaders.put(key, value);
    }

    /**
     * Each call runs send on a new thread, so owner's progress and response callbacks arrive on
     * that thread, not the caller's.
     */
    public void start(){
        new Thread(this).start();
    }

    /**
     * Closes the streams the sending thread is using at that moment; errors from closing are
     * ignored.
     */
    public void close(){
        InputStream in;
        try{
            in = currentInput;
            if (in != null) in.close();
        }catch(Exception e){ /* Do nothing */ }
        try{
            if (output != null) output.close();
        }catch(Exception e){ /* Do nothing */ }
    }

    /**
     * Switches to single-body mode with the given method and starts the upload at once; a later
     * start() would send the request a second time.
     */
    public void setRawBody(String method, String contentType, String body){
        hasRawBody = true;
        this.method = method;
        this.rawContentType = contentType;
        this.rawBody = body;
        start();
    }

    /**
     * Return the part length and fill in the bytes property with the part header bytes.
     */
    private int measurePart(Part part) throws IOException{
        // The header block is "--", boundary, CRLF, name, CRLF, CRLF, with the name written
        // verbatim, so it must carry any header lines itself. A text part adds its value and a
        // CRLF to the block, e.g. a 30-character boundary, 11-character name and 5-character ASCII
        // value give 2+30+2+11+2+2+5+2 = 56 bytes. Other kinds add their payload length plus 2 for
        // the trailing CRLF.
        int contentLength = 0;
        StringBuilder sb = new StringBuilder(
            DASHES.length() + boundary.length() + part.name.length() + part.value.length() + 8);
        sb.append(DASHES).append(boundary).append(CRLF);
        sb.append(part.name).append(CRLF);
        sb.append(CRLF);
        switch (part.kind){
            case PART_TEXT:
                sb.append(part.value).append(CRLF);
                break;
            case PART_FILE:
                contentLength += (new File(part.value)).length() + CRLF_BYTES.length;
                break;
            case PART_ASSET:
                AssetFileDescriptor fd = owner.getAssets().openFd(part.value);
                contentLength += fd.getLength() + CRLF_BYTES.length;
                fd.close();
                break;
            case PART_BASE64:
                // Decoded here only to learn its length; writePart decodes the same string again.
                byte[] decoded = Base64.decode(part.value, Base64.DEFAULT);
                contentLength += decoded.length + CRLF_BYTES.length;
                break;
        }
        part.bytes = sb.toString().getBytes("UTF-8");
        contentLength += part.bytes.length;
        return contentLength;
    }

    /**
     * Sends the cached header, then streams file or asset content in 1024-byte chunks followed by
     * CRLF, while base64 parts write their decoded bytes in one go. The open stream is stored in
     * currentInput so close can reach it, and the finally closes it on every path.
     */
    private void writePart(OutputStream out, Part part) throws IOException{
        InputStream is = null;
        try{
            out.write(part.bytes);
            reportProgress(part.bytes.length);
            currentInput = null;
            switch (part.kind){
                case PART_FILE:
                    is = new FileInputStream(part.value);
                    break;
                case PART_ASSET:
                    is = owner.getAssets().open(part.value);
                    break;
                case MultipartUploader.PART_BASE64:
                    byte[] decoded = Base64.decode(part.value, Base64.DEFAULT);
                    out.write(decoded);
                    out.write(CRLF_BYTES);
                    reportProgress(decoded.length + CRLF_BYTES.length);
                    return;
                default:
                    return;
            }
            currentInput = is;
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0){
                out.write(buffer,0,length);
                reportProgress(length);
            }
            out.write(CRLF_BYTES);
            reportProgress(CRLF_BYTES.length);
        }finally{
            if (is != null) is.close();
        }
    }

    /**
     * The closing delimiter "--boundary--" has no trailing CRLF, and send counts its length in
     * Content-Length as is.
     */
    byte[] buildClosingBoundary() throws UnsupportedEncodingException{
        return (DASHES + boundary + DASHES).getBytes("UTF-8");
    }

    private void send() throws IOException{
        URL serviceUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection)serviceUrl.openConnection();
        urlConnection.setRequestMethod(method);
        urlConnection.setDoOutput(true);

        for (Map.Entry<String, String> header : requestHeaders.entrySet()){
            urlConnection.setRequestProperty(header.getKey(), header.getValue());
        }

        // Raw mode sends the UTF-8 bytes of rawBody with the caller's content type; Content-Length
        // counts bytes, not characters, so non-ASCII text makes it longer than the String length.
        // Only this mode turns off following redirects.
        if (hasRawBody){
            byte[] contentBytes = rawBody.getBytes("UTF-8");
            urlConnection.setRequestProperty("Content-Type", rawContentType);
            urlConnection.setRequestProperty("Content-Length", "" + contentBytes.length);
            urlConnection.setInstanceFollowRedirects(false);
            output = urlConnection.getOutputStream();
            totalBytes = contentBytes.length;
            sentBytes = 0;
            // A lastProgressTime of 0 makes the first reportProgress(0) fire at once, so owner
            // sees 0 of the total before any byte goes out.
            lastProgressTime = 0;
            reportProgress(0);
            try{
                output.write(contentBytes);
                reportProgress(contentBytes.length);
            }finally{
                output.close();
            }
        }else{
            // Built from this object's hash code and the current time, so it differs between
            // instances and between calls.
            boundary =  "------====" + hashCode() + System.currentTimeMillis();
            int contentLength = 0;
            // First pass: sizes every part and caches its header bytes, and must finish before
            // getOutputStream because request headers can no longer be set after that.
            for (Part part = firstPart; part != null; part = part.next)
                contentLength += measurePart(part);

            byte[] lastBoundary = buildClosingBoundary();
            contentLength += lastBoundary.length;

            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("Content-Length", "" + contentLength);

            output = urlConnection.getOutputStream();
            totalBytes = contentLength;
            sentBytes = 0;
            lastProgressTime = 0;
            reportProgress(0);
            try{
                for (Part part = firstPart; part != null; part = part.next) {
                    writePart(output, part);
                }
                output.write(lastBoundary);
                reportProgress(lastBoundary.length);
            }finally{
                if (output != null)
                    output.close();
            }
        }
        // Runs in both modes once the body is fully written and the output stream closed.
        readResponse(urlConnection);
    }

    /**
     * Status 400 and above reads the error stream, so error bodies are delivered instead of
     * getInputStream throwing. A known length fills an exact buffer and stops early at end of
     * stream; an unknown length of -1 grows a buffer by doubling, e.g. from 4096 to 8192 once the
     * first 4096 bytes are full; a length of 0 leaves the body empty.
     */
    void readResponse(HttpURLConnection urlConnection) throws IOException{
        int responseStatus = urlConnection.getResponseCode();
        Map<String, List<String>> responseHeaders = urlConnection.getHeaderFields();
        InputStream in = responseStatus >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
        String responseContentType = urlConnection.getHeaderField("Content-Type");
        String responseBody = "";
        try{
            int responseContentLength = urlConnection.getContentLength();
            if (responseContentLength > 0){
                byte[] responseBodyBytes = new byte[responseContentLength];
                int offset = 0, readLength, remainingLength = responseContentLength;
                while(remainingLength > 0 && (readLength = in.read(responseBodyBytes, offset, remainingLength)) > 0){
                    offset += readLength;
                    remainingLength -= readLength;
                }
                responseBody = new String(responseBodyBytes, "UTF-8");
            }else if (responseContentLength < 0){
                // Unknown length: read until end of stream.
                byte[] tmp = new byte[4096];
                int offset = 0, readLength, currentSize = tmp.length;
                while((readLength = in.read(tmp, offset, currentSize - offset)) > -1){
                    // Expand buffer if exceeded size.
                    offset += readLength;
                    // Doubling as soon as the buffer is full keeps the next requested length above
                    // zero, so the loop ends only at end of stream.
                    if (offset == currentSize){
                        byte[] newTmp = new byte[currentSize *= 2];
                        System.arraycopy(tmp, 0, newTmp, 0, offset);
                        tmp = newTmp;
                    }
                }
                responseBody = new String(tmp, 0, offset, "UTF-8");
            }
        }finally{
            if (in != null) in.close();
        }
        // Success is reported on the upload thread with the UTF-8 body and all response headers.
        owner.onUploadResponse(true, responseStatus, responseContentType, responseBody, responseHeaders);
    }

    private void reportProgress(int progress){
        // For example, 1024-byte chunks arriving every 100 ms get reported about every third
        // chunk.
        sentBytes += progress;
        // At most one report each 250 ms, and always the last.
        if (sentBytes == totalBytes || System.currentTimeMillis() - lastProgressTime > 250){
            owner.onUploadProgress(sentBytes, totalBytes);
            lastProgressTime = System.currentTimeMillis();
        }
    }

    @Override
    public void run() {
        try{
            send();
        }catch (Exception e){
            // Any failure, such as a malformed URL or an I/O error, reaches owner with status 0,
            // an empty content type, the exception text as the body and null headers.
            owner.onUploadResponse(false, 0, "", e.toString(), null);
        }
    }
}
