/*
 * Empty stand-in for the Windows system library Wtsapi32.dll. It exports nothing: it only lets
 * Native.loadLibrary("Wtsapi32", ...) in NativeInterface succeed on Linux, so that the service-session
 * Daemon starts. Its functions are stdcall, which JNA refuses to call off Windows.
 */
typedef int Wtsapi32_stand_in;
