/*
 * Holds a song's file path, art path and album id. Two descriptors are equal when their pathToFile
 * values match ignoring case.
 */
package id.ixmetor.taggr.models;

public class SongFileDescriptor {
    public String pathToFile;
    public String pathToArt;
    public String albumId;

    @Override
    public boolean equals(Object comparison) {
        return comparison instanceof SongFileDescriptor
                && this.pathToFile.equalsIgnoreCase(((SongFileDescriptor) comparison).pathToFile);
    }
}
