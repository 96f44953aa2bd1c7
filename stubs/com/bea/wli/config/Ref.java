// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.config;

/**
 * Names a resource of the service bus: its type and its path, "Project/Folder/Name".
 */
public class Ref {
    private final String typeId;
    private final String fullName;

    public Ref(String typeId, String fullName) {
        this.typeId = typeId;
        this.fullName = fullName;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getFullName() {
        return fullName;
    }

    /** @return the first element of the path */
    public String getProjectName() {
        int slash = fullName.indexOf('/');
        return slash < 0 ? fullName : fullName.substring(0, slash);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ref && typeId.equals(((Ref) other).typeId)
                && fullName.equals(((Ref) other).fullName);
    }

    @Override
    public int hashCode() {
        return typeId.hashCode() * 31 + fullName.hashCode();
    }
}