/*
 * Stands for the backend's transit-card endpoints (virtual-card open/detail/recharge, NFC card recharge info...).
 * The transit-card endpoints come here; other helpers fill this in later.
 */
package backend;

public class CardApi {

	public static void register(BackendServer s) {
	}
}
