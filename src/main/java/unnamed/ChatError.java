/*
 * Application exception carrying, besides its message, a separate detail string.
 */
package unnamed;

public final class ChatError
extends AppException {
	
	public String detail;
	
	public ChatError() {		
		
	}
	
	public ChatError(String message, String detail) {
		super(message);
		this.detail = detail;
	}
	
}
