/*
 * Stand-in for JDK 8's jdk.nashorn.internal.ir.debug.ObjectSizeCalculator, which later JDKs do not
 * have: the size of the object graph is measured by JOL.
 */
package jdk.nashorn.internal.ir.debug;

import org.openjdk.jol.info.GraphLayout;

/**
 * Unlike the JDK 8 class, loading this one sets JVM-wide system properties.
 */
public class ObjectSizeCalculator {

    static {
        // Without these, JOL hangs attaching to the JVM, or fails on lambda classes.
        System.setProperty("jol.skipHotspotSAAttach", "true");
        System.setProperty("jol.magicFieldOffset", "true");
    }

    public static long getObjectSize(Object obj) {
        return GraphLayout.parseInstance(obj).totalSize();
    }

}
