/*
 * Uploads local image and audio attachments through the Qiniu SDK to the app's host, first
 * fetching an upload token from the server when none is held or the held one is older than 55
 * minutes. send checks the cached token, fetches one if needed, then hands the file to
 * uploadToQiniu, which names the remote object, puts the file and reports its URL or an error to
 * the callback. The token and its fetch time are state shared by every send on the same uploader.
 */
package com.privoza.client.upload;

import android.text.TextUtils;

import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.ImageAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.HostConfig;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.Base62Encoder;

import java.util.Random;

import org.json.JSONObject;

public class QiniuUploader extends ApiService {

    private String token;
    private long tokenFetchedAt;
    private UploadManager uploadManager;

    public QiniuUploader() {
        super();

        // Uploads go to the app's own host (HostConfig), not to the upload service's hosts, and
        // its name is looked up by the system (dns null), not by the SDK's own public resolver.
        ServiceAddress upload = new ServiceAddress("https://" + HostConfig.getInstance().getHost() + "/upload");
        uploadManager = new UploadManager(new Configuration.Builder().zone(new Zone(upload, upload)).dns(null).build());
    }

    /**
     * Picks len characters uniformly from the 62 digits and ASCII letters with a fresh Random; len
     * 0 gives an empty string.
     */
    public static String randomString(int len) {
        StringBuffer buffer = new StringBuffer("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        StringBuffer sb = new StringBuffer();
        Random r = new Random();
        int range = buffer.length();

        for(int i=0;i<len; i++){
            sb.append(buffer.charAt(r.nextInt(range)));
        }

        return sb.toString();
    }

    /**
     * Images get .jpg; audio gets .aac or .m4a by contentType, and any other type or mime gives no
     * extension.
     */
    private String extensionFor(final FileAttachment file){
        String suffix = "";
        if(file instanceof ImageAttachment){
            suffix = ".jpg";
        }else if(file instanceof AudioFile){
            String mime = file.getString("contentType");

            if("audio/x-aac".equals(mime)){
                suffix = ".aac";
            }else if("audio/mp4".equals(mime)){
                suffix = ".m4a";
            }
        }

        return suffix;
    }

    private void uploadToQiniu(final FileAttachment file, final ApiCallback callback){
        String localPath = file.getLocalPath();
        // The file's contentType is sent as the upload mime type, and true asks the SDK to check
        // the data's CRC.
        UploadOptions options = new UploadOptions(null, file.getString("contentType"), true, null, null);

        String key = file.getTarget();


        // Without a target, the key is a_, the current time in base62, _, ten random characters
        // and the extension, so an audio/mp4 file ends in .m4a.
        if (TextUtils.isEmpty(key)) {
            key = "a_" + new Base62Encoder().encode(System.currentTimeMillis()) + "_" + randomString(10) + extensionFor(file);
        }

        uploadManager.put(localPath, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if(info.isOK()){
                    // The URL is built from the key the response returns, not from the local key,
                    // so a key left empty in the response gives just the base URL. Uploaded files
                    // are served by the app's own host, where they were uploaded.
                    String fileUrl = "https://" + HostConfig.getInstance().getHost() + "/" + response.optString("key");
                    file.setUrl(fileUrl);
                    callback.onResult(file, null);
                }else{
                    // A failure carries code 0 and the SDK's error text, and the file goes back
                    // without a URL set.
                    ApiException e = new ApiException(0, info.error);

                    callback.onResult(file, e);
                }
            }
        }, options);
    }

    private boolean isTokenValid(){
        // A tokenFetchedAt of 0 fails this check, so the first send always fetches a token; a
        // stale token is cleared so it cannot be reused.
        if(System.currentTimeMillis() - tokenFetchedAt > 3300000){ //大约每55分钟拉取一次
            token = "";
            return false;
        }

        return !TextUtils.isEmpty(token);
    }

    @Override
    public void send(final FileAttachment file, final ApiCallback callback) {
        if(isTokenValid()){
            uploadToQiniu(file, callback);
        }else{
            //拉取token
            new RequestBuilder("upload/qiniu/token")
                    .get(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException e, JsonModel data) {
                            // The fetch time changes only when data arrived; the recheck treats an
                            // empty token as a failure, so the callback gets the request's
                            // exception instead of an upload.
                            if(data != null) {
                                token = data.getString("token");
                                tokenFetchedAt = System.currentTimeMillis();
                            }

                            if(isTokenValid()){
                                uploadToQiniu(file, callback);
                            }else{
                                callback.onResult(file, e);
                            }
                        }
                    });
        }
    }
}
