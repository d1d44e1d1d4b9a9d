/*
 * Stand-in for the native engine library (libzzcsengine.so) that installEngine unpacks into the
 * app's files folder and GameEngineInterface loads with System.load. The real cores are outside
 * code; this library only lets the load succeed. The cores themselves are stood in for by
 * com.gbaemu.Emulator in Java.
 */
int zzcs_engine_stand_in(void)
{
	return 0;
}
