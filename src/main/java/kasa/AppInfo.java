/*
 * Holds the application's constant identity. Title and version are joined into
 * APPLICATION_VERSION, and the build stamp is appended to that to form APPLICATION_FULL.
 */
package kasa;

import kasa.library.dm.Version;

public final class AppInfo
{
    public static final String APPLICATION_TITLE			= "PC Kasa";
    public static final Version VERSION						= new Version("26.02");
    public static final String BUILD						= "18.06.2026 12:35";
    public static final String APPLICATION_VERSION			= APPLICATION_TITLE+" "+VERSION;
    /**
     * Relies on APPLICATION_VERSION above being initialized first, which static initializers
     * guarantee by their textual order.
     */
    public static final String APPLICATION_FULL				= APPLICATION_VERSION+" (build "+BUILD+")";
    public static final Version API_VERSION					= new Version("22.01");
    public static final String SCHEMA_TEMPLATE 				= "EKO";
}
