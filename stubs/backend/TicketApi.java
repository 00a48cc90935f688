/*
 * Stands for the backend's e-ticket endpoints (eticket detail, orders, pay request/result/completion, refunds, gift tickets...).
 * The e-ticket endpoints come here; other helpers fill this in later.
 */
package backend;

public class TicketApi {

	public static void register(BackendServer s) {
	}
}
