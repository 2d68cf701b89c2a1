/*
 * Uploads a file to an HTTP server in fixed-size chunks, reading the whole file into memory and
 * computing its MD5 and chunk count from it. setFile must be called first, because every request
 * method returns an error string while fileByte is null. Each request puts its fields into a
 * TreeMap, so the keys are in natural sorted order, and passes that map to SignUtil for a
 * signature. It then posts the same values as multipart text parts, plus appId and the sign. The
 * response body is read as UTF-8 and its lines are joined without separators. main shows the order
 * of calls: check, then upload each chunk index from 0 to chunks-1, then merge.
 */
package cn.com.daltator;

import cn.com.daltator.util.CryptoUtil;
import cn.com.daltator.util.SignUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ResumeBreakpointTest {
    /**
     * Default is 2*1024*1024 = 2,097,152 bytes. It is used both for the chunk count and for chunk
     * offsets, so call setChunkSize before setFile; chunks is computed there and is not recomputed
     * later.
     */
    private int chunkSize = 2*1024*1024;
    /**
     * Sent as a form part in every request but never put into the signed parameter map.
     */
    private String appId = "your-app-id";
    /**
     * Holds the entire file contents; null means no file is set, which each request method checks
     * first.
     */
    private byte[] fileByte = null;
    private File file = null;
    private long size = 0;
    private String fileMd5 = null;
    /**
     * Number of chunks the file is split into; getChunk treats indexes from 0 to chunks-1 as
     * valid.
     */
    private int chunks = 0;
    private String fileName = null;
    
    public void setChunkSize(int chunkSize){
        this.chunkSize = chunkSize;
    }
    public void setAppId(String appId){
        this.appId = appId;
    }
    /**
     * These setters only assign one field each. A caller using them instead of setFile must keep
     * fileByte.length, size, chunkSize and chunks consistent, since getChunk derives offsets and
     * lengths from them.
     */
    public void setFileByte(byte[] fileByte){
        this.fileByte = fileByte;
    }
    public void setSize(long size){
        this.size = size;
    }
    public void setFileMd5(String fileMd5){
        this.fileMd5 = fileMd5;
    }
    public void setChunks(int chunks){
        this.chunks = chunks;
    }
    public void setFileName(String fileName){
        this.fileName = fileName;
    }
    
    /**
     * Reads the file fully into memory through a 1024-byte buffer, then derives the MD5, chunk
     * count and name from the bytes and the file. All these fields are overwritten, so a second
     * call replaces the previous file's state entirely.
     */
    public void setFile(File file) throws IOException, NoSuchAlgorithmException{
        // size comes from File.length() before reading; getChunk uses size, not fileByte.length,
        // to size the last chunk.
        this.size = file.length();
        this.file = file;
        FileInputStream fis = new FileInputStream(file);  
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        byte[] b = new byte[1024];  
        int n;  
        while ((n = fis.read(b)) != -1)  
        {  
            bos.write(b, 0, n);  
        }  
        fis.close();  
        bos.close();  
        this.fileByte = bos.toByteArray(); 
        this.fileMd5 = CryptoUtil.getInstance().md5(this.fileByte);
        // An empty file (size 0) still gets one chunk. Otherwise the count is the ceiling of
        // size/chunkSize. For example, size 5,000,000 with chunkSize 2,097,152 gives 2 remainder
        // 805,696, so 3 chunks; size 4,194,304 divides exactly and gives 2.
        if(this.size <= this.chunkSize){
            this.chunks = 1;
        }else{
            this.chunks = (int) (this.size%this.chunkSize == 0 ? this.size/this.chunkSize : this.size/this.chunkSize+1);
        }
        this.fileName = file.getName();
    }
    /**
     * Resets chunkSize to its default and drops the file state. chunks and appId are left
     * unchanged, so getChunks still returns the previous count.
     */
    public void clear(){
        this.fileByte = null;
        this.size = 0L;
        this.fileMd5 = null;
        this.chunkSize = 2*1024*1024;
        this.file = null;
        this.fileName = null;
    }
    
    public int getChunks(){
        return this.chunks;
    }
    
    /**
     * Asks the server about an upload, identified by chunkSize, fileMd5 and size. Returns the
     * joined response body, null if the request failed, or the "set a file first" message when no
     * file is loaded.
     */
    public String checkBreakpoint(String url){
        if(this.fileByte == null){
            return "请先设置文件";
        }
           //1.注册 httppost 对象  
           HttpPost httpPost = new HttpPost(url);
           // The timestamp is in whole seconds since the epoch, and the same value goes into both
           // the signed map and the form part.
           long now = System.currentTimeMillis()/1000;
           TreeMap<String, Object> params = new TreeMap<String, Object>();
           params.put("chunkSize", chunkSize);  
           params.put("fileMd5", fileMd5);  
           params.put("size", size);
           params.put("timestamp", now);
           String signTemp = null;
           try {
            // If signing throws, the exception is only printed and signTemp stays null. The
            // signTemp.toString() call below then throws a NullPointerException out of this
            // method.
            signTemp = SignUtil.getInstance().sign(params);
            System.out.println(signTemp);
           } catch (InvalidKeyException e) {
            e.printStackTrace();
           } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
           } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
           }
           //构建表单参数
           StringBody appIdSB = new StringBody(appId,ContentType.TEXT_PLAIN);
           StringBody chunkSizeSB = new StringBody(Integer.toString(chunkSize),ContentType.TEXT_PLAIN);
           StringBody fileMd5SB = new StringBody(fileMd5.toString(),ContentType.TEXT_PLAIN);
           StringBody signSB = new StringBody(signTemp.toString(),ContentType.TEXT_PLAIN);
           StringBody sizeSB = new StringBody(Long.toString(size),ContentType.TEXT_PLAIN);
           StringBody timestampSB = new StringBody(Long.toString(now),ContentType.TEXT_PLAIN);
           CloseableHttpResponse response = null;
           CloseableHttpClient httpclient = null;
           HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .addPart("appId", appIdSB)
                    .addPart("chunkSize", chunkSizeSB)
                    .addPart("fileMd5", fileMd5SB)
                    .addPart("sign", signSB)
                    .addPart("size", sizeSB)
                    .addPart("timestamp", timestampSB)
                    .build();
           httpPost.setEntity(reqEntity);  
           //4.执行post请求  
           httpclient = HttpClients.createDefault();
           StringBuilder entityStringBuilder = null;
           try{
                response = httpclient.execute(httpPost);
                // Lines are appended without their line breaks, so a multi-line body comes back as
                // one line.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8*1024);
                entityStringBuilder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    entityStringBuilder.append(line);
                }
           }catch(ClientProtocolException cpe){
               cpe.printStackTrace();
           }catch(IOException ioe){
               ioe.printStackTrace();
           }finally{
               try{
                   if(response != null) response.close();
                   // httpclient is created before the try block, so it is non-null here and needs
                   // no null check.
                   httpclient.close();
               }catch(IOException ioe){
                   ioe.printStackTrace();
               }
           }
           return entityStringBuilder == null ? null : entityStringBuilder.toString();
    }
    /**
     * Returns a fresh copy of one chunk's bytes, or null for an index at or beyond chunks. Worked
     * example with size 5,000,000 and chunkSize 2,097,152: chunk 2 is the last, so start =
     * 4,194,304 and length = 5,000,000 - 4,194,304 = 805,696. Chunks 0 and 1 are each 2,097,152
     * bytes.
     */
    private byte[] getChunk(int chunk){
        if(chunk >= this.chunks){
            return null;
        }
        int length = 0;
        // Only the last chunk can be shorter than chunkSize; every earlier chunk is exactly
        // chunkSize bytes.
        if(chunk+1 == this.chunks){ //最后一包
            length = (int) (this.size-chunk*this.chunkSize);
        }else{
            length = this.chunkSize;
        }
        System.out.println("length:" + length);
        int start = 0;//拷贝起始点
        // For chunk 0 both branches give start 0; the general formula is chunkSize*chunk.
        if(chunk == 0){
            start = 0;
        }else{
            start = this.chunkSize*chunk;
        }
        byte[] chunkByte = new byte[length];
        System.arraycopy(this.fileByte,start,chunkByte, 0,length);//从fileByte的start位置拷贝length个字节到chunkByte
        System.out.println("真实大小:"+chunkByte.length);
        return chunkByte;
    }
    /**
     * Sends one chunk's bytes together with its MD5 and the file-level fields. The server can then
     * verify that chunk and associate it with the file by fileMd5.
     */
    public String uploadFile(String url,int chunk){
        if(this.fileByte == null){
            return "请先设置文件";
        }
           //1.注册 httppost 对象  
           HttpPost httpPost = new HttpPost(url);
           getChunk(chunk);
           long now = System.currentTimeMillis()/1000;
           String chunkMd5Value = null;
           try {
            // The chunk MD5 is computed over a separate copy of the same bytes that are later
            // attached as the file part, so the two always match.
            chunkMd5Value = CryptoUtil.getInstance().md5(getChunk(chunk));
           } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
           }
           // Compared with the check request, the signed map also carries chunk and chunkMd5.
           TreeMap<String, Object> params = new TreeMap<String, Object>();
           params.put("chunk", chunk);  
           params.put("chunkMd5", chunkMd5Value);  
           params.put("chunkSize", chunkSize);  
           params.put("fileMd5", fileMd5);  
           params.put("size", size);
           params.put("timestamp", now);
           String signValue = null;
           try {
            signValue = SignUtil.getInstance().sign(params);
           } catch (InvalidKeyException e1) {
            e1.printStackTrace();
           } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
           } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
           }
           //构建表单参数
           StringBody appIdSB = new StringBody(appId,ContentType.TEXT_PLAIN);
           StringBody chunkSB = new StringBody(Integer.toString(chunk),ContentType.TEXT_PLAIN);
           StringBody chunkMd5SB = new StringBody(chunkMd5Value.toString(),ContentType.TEXT_PLAIN);
           StringBody chunkSizeSB = new StringBody(Integer.toString(chunkSize),ContentType.TEXT_PLAIN);
           // The chunk bytes are attached with the literal filename "file", not the real file
           // name; the real name is sent only in mergeFile.
           ByteArrayBody fileSB = new ByteArrayBody(getChunk(chunk),"file");
           StringBody fileMd5SB = new StringBody(fileMd5.toString(),ContentType.TEXT_PLAIN);
           StringBody signSB = new StringBody(signValue.toString(),ContentType.TEXT_PLAIN);
           StringBody sizeSB = new StringBody(Long.toString(size),ContentType.TEXT_PLAIN);
           StringBody timestampSB = new StringBody(Long.toString(now),ContentType.TEXT_PLAIN);
           CloseableHttpResponse response = null;
           CloseableHttpClient httpclient = null;
           StringBuilder entityStringBuilder = null;
           try{
               // The order of the multipart parts differs from the map order, with sign last. The
               // signature is computed from the sorted TreeMap, not from the order of the parts.
               HttpEntity reqEntity = MultipartEntityBuilder.create()
                       .addPart("appId", appIdSB)
                       .addPart("chunk", chunkSB)
                       .addPart("chunkMd5", chunkMd5SB)
                       .addPart("chunkSize", chunkSizeSB)
                       .addPart("fileMd5", fileMd5SB)
                       .addPart("size", sizeSB)
                       .addPart("timestamp", timestampSB)
                       .addPart("file", fileSB)
                       .addPart("sign", signSB)
                       .build();
               httpPost.setEntity(reqEntity);
               //4.执行post请求  
               httpclient = HttpClients.createDefault();
               response = httpclient.execute(httpPost);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8*1024);
                entityStringBuilder = new StringBuilder();
                
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    entityStringBuilder.append(line);
                }
                System.out.println(entityStringBuilder.toString());
           }catch(ClientProtocolException cpe){
               cpe.printStackTrace();
           }catch(IOException ioe){
               ioe.printStackTrace();
           }finally{
               try{
                   if(response != null) response.close();
                   // Here the client is created inside the try block, so it may still be null if
                   // building the entity threw.
                   if(httpclient != null) httpclient.close();
               }catch(IOException ioe){
                   ioe.printStackTrace();
               }
           }
           return entityStringBuilder == null ? null : entityStringBuilder.toString();
    }
    /**
     * Tells the server to combine the uploaded chunks. It sends fileName in addition to the check
     * fields, and fileName is also part of the signed map.
     */
    public String mergeFile(String url){
        if(this.fileByte == null){
            return "请先设置文件";
        }
           //1.注册 httppost 对象  
           HttpPost httpPost = new HttpPost(url);
           long now = System.currentTimeMillis()/1000;
           TreeMap<String, Object> params = new TreeMap<String, Object>();
           params.put("chunkSize", chunkSize);  
           params.put("fileMd5", fileMd5);  
           params.put("fileName", fileName);
           params.put("size", size);
           params.put("timestamp", now);
           String signValue = null;
           try {
            signValue = SignUtil.getInstance().sign(params);
           } catch (InvalidKeyException e1) {
            e1.printStackTrace();
           } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
           } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
           }
           
          //构建表单参数
           StringBody appIdSB = new StringBody(appId,ContentType.TEXT_PLAIN);
           StringBody chunkSizeSB = new StringBody(Integer.toString(chunkSize),ContentType.TEXT_PLAIN);
           StringBody fileMd5SB = new StringBody(fileMd5.toString(),ContentType.TEXT_PLAIN);
           // fileName is set by setFile or setFileName. It is null after clear, and then toString
           // throws a NullPointerException.
           StringBody fileNameSB = new StringBody(fileName.toString(),ContentType.TEXT_PLAIN);
           StringBody signSB = new StringBody(signValue.toString(),ContentType.TEXT_PLAIN);
           StringBody sizeSB = new StringBody(Long.toString(size),ContentType.TEXT_PLAIN);
           StringBody timestampSB = new StringBody(Long.toString(now),ContentType.TEXT_PLAIN);
           CloseableHttpResponse response = null;
           CloseableHttpClient httpclient = null;
           StringBuilder entityStringBuilder = null;
           try{
               HttpEntity reqEntity = MultipartEntityBuilder.create()
                       .addPart("appId", appIdSB)
                       .addPart("chunkSize", chunkSizeSB)
                       .addPart("fileMd5", fileMd5SB)
                       .addPart("fileName", fileNameSB)
                       .addPart("sign", signSB)
                       .addPart("size", sizeSB)
                       .addPart("timestamp", timestampSB)
                       .build();
               httpPost.setEntity(reqEntity);  
               //4.执行post请求  
               httpclient = HttpClients.createDefault();
               response = httpclient.execute(httpPost);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8*1024);
                entityStringBuilder = new StringBuilder();
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    entityStringBuilder.append(line);
                }
                System.out.println(entityStringBuilder.toString());
           }catch(ClientProtocolException cpe){
               cpe.printStackTrace();
           }catch(IOException ioe){
               ioe.printStackTrace();
           }finally{
               try{
                   if(response != null) response.close();
                   if(httpclient != null) httpclient.close();
               }catch(IOException ioe){
                   ioe.printStackTrace();
               }
           }
           return entityStringBuilder == null ? null : entityStringBuilder.toString();
    }
    /**
     * Runs check, every chunk upload, then merge against a local server, printing each response.
     */
    public static void main(String[] args){
        ResumeBreakpointTest test = new ResumeBreakpointTest();
        try {
            test.setFile(new File("E://mybatis-generator-core-1.3.2.zip"));
            // This second setFile overwrites every field the first one set, so only this file is
            // uploaded; the first call only spends time reading its file.
            test.setFile(new File("G://2.jpeg"));
            // The count is read once, after the last setFile, so the loop covers indexes 0 to
            // chunks-1 of the current file.
            int chunks = test.getChunks();
            System.out.println(test.checkBreakpoint("http://localhost:9292/chunk/check"));
            for(int i=0;i<chunks;i++){
                System.out.println(test.uploadFile("http://localhost:9292/chunk/upload",i));
            }
            System.out.println(test.mergeFile("http://localhost:9292/chunk/mergeFile"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
