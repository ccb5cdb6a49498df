/*
 * Shared constants: request codes for activity results, intent extra keys and the base address of
 * the upload API.
 */
package net.lanretra.animemaker.api;

public class Const {
    public static final int REQUEST_CODE_UPLOAD = 1;
    public static final int REQUEST_CODE_FILE_SELECTED = 2;
    public static final int REQUEST_CODE_SELECT_FRAME = 3;

    public static final String EXTRA_SELECTED_FILE_ID = "extra_selected_file_id";

    public static final String EXTRA_OUTLINE_SELECTED_FRAME_ID = "EXTRA_OUTLINE_SELECTED_FRAME_ID";

    /**
     * Base address that APIClient builds its RestAdapter on; the UploadAPI paths are appended to
     * it.
     */
    public static final String WEB_ENDPOINT = "https://drawing-app.example";

    public static final String EXTRA_STARTUP_URL = "extra_startup_url";

    public static final String EXTRA_UPLOADED_ANIME_URL = "extra_uploaded_anime_url";
}
