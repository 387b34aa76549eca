/**
 * Lists the images packed in the /file<i>.dat files: imageIds[i] holds the image ids of
 * /file<i>.dat in file order. No such file is shipped, so the list is empty and every image
 * comes from /graphics. Nothing reads data, so it stays null.
 */
final class ResourceLoader {
    byte[] data;
    byte[][] imageIds = {};
}
