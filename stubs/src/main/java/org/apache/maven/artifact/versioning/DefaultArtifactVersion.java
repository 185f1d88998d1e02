// Stand-in for Maven's DefaultArtifactVersion (written for this project).
package org.apache.maven.artifact.versioning;

public class DefaultArtifactVersion implements ArtifactVersion {
    private final String version;

    public DefaultArtifactVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() { return version; }
}
