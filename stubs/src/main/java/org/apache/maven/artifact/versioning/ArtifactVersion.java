// Stand-in for Maven's ArtifactVersion (written for this project).
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
