/*
 * Retrofit declarations of the two upload requests. Each call is asynchronous and answers through
 * its callback.
 */
package net.lanretra.animemaker.api;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

public interface UploadAPI {

    /**
     * Sends the playback speed as a form-encoded POST, identified by user, anime and token.
     */
    @FormUrlEncoded
    @POST("/api/update_anime_info")
    void updateAnimeInfo(@Field("user_id") int userId,
                                  @Field("anime_id") int animeId,
                                  @Field("token") String token,
                                  @Field("speed") int speed,
                                  Callback<UploadResponse> callback);

    /**
     * Sends one frame as a multipart POST, where index is the frame's position counted from 0.
     */
    @Multipart
    @POST("/api/upload_frame")
    void uploadFrame(@Part("user_id") int userId,
                         @Part("anime_id") int animeId,
                         @Part("token") String token,
                         @Part("index") int index,
                         @Part("file") TypedFile file,
                         Callback<UploadResponse> callback);

}
