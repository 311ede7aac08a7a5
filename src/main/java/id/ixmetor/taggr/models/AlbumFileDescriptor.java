/*
 * Pairs an album id with an art path. Two descriptors are equal when their albumId values match
 * ignoring case, and pathToArt is not compared.
 */
package id.ixmetor.taggr.models;

public class AlbumFileDescriptor {
    public String albumId;
    public String pathToArt;

    @Override
    public boolean equals(Object comparison) {
        return comparison instanceof AlbumFileDescriptor
                && this.albumId.equalsIgnoreCase(((AlbumFileDescriptor) comparison).albumId);
    }
}
