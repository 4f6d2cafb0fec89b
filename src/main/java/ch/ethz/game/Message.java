package ch.ethz.game;

import java.io.Serializable;

/**
 * This class represents a message being exchanged by player and server and coming from a position indicated
 * by sender and recipient.
 */
class Message implements Serializable {
	private static final long serialVersionUID = 3257284725575136305L;
	private Iam _sender;
	private String _recipient;
	private Object _content;
	
	public Message (Iam sender, String recipient, Object content) {
		this._sender = sender;
		this._recipient = recipient.toLowerCase().trim();
		this._content = content;
	}
	
	public Iam getSender() {
		return _sender;
	}
	
	public String getRecipient() {
		return _recipient;
	}

	public Object getContent() {
		return _content;
	}
	
	public String toString() {
		return "Message from "+_sender.getName()+" to "+_recipient+": '"+_content+"'";
	}
}
