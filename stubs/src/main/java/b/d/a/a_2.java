// Stand-in for androidx ActivityCompat (obfuscated b.d.a.a_2): only its permission-result callback, which GActivity implements.
package b.d.a;

/**
 * There is no requestPermissions or any other method here, unlike ActivityCompat; only the
 * callback interface exists.
 */
public class a_2 {
	public interface b_2 {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
}
