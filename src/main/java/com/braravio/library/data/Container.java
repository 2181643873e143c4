/*
 * A plain bean for one saved profile entry. GetProfilesRequest fills each field from a
 * "containers" item through opt getters, so a missing id reads as 0 and missing type or name
 * strings read as empty strings.
 */
package com.braravio.library.data;

/**
 * Something saved in a profile besides spots: an operational forecast ("Operational Forecast")
 * or a map ("Map"), with its options.
 */
public class Container {
    private int containerId;
    private String containerTypeId;
    private String containerName;
    /**
     * Non-null when built by GetProfilesRequest, because ContainerOptions.fromJson returns empty
     * options for anything unreadable. A bare new Container leaves it null.
     */
    private ContainerOptions options;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public String getContainerTypeId() {
        return containerTypeId;
    }

    public void setContainerTypeId(String containerTypeId) {
        this.containerTypeId = containerTypeId;
    }

    public String getContainerName() {
        return containerName;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public ContainerOptions getOptions() {
        return options;
    }

    public void setOptions(ContainerOptions options) {
        this.options = options;
    }
}
