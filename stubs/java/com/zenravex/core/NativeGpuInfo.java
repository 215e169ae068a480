// Stand-in for the device's Vulkan driver query (a device, not rebuilt): it answers null, as a
// device without that driver does, so ZenraVex falls back to its other GPU sources. See stubs/ in
// the README.
package com.zenravex.core;

public final class NativeGpuInfo {
    private NativeGpuInfo() {}

    public static String getVulkanGpuVendor() {
        return null;
    }
}
