/*
 * Empty response type for both upload calls; callers ignore its content.
 */
package net.lanretra.animemaker.api;

public class UploadResponse {
}
