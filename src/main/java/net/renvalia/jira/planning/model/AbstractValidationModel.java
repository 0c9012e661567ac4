package net.renvalia.jira.planning.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Base of the models that the boards and dialogs post back: the operation the client asks for,
 * and the messages that validation answers with. FIELD access, which JAXB applies to subclasses
 * too, binds every field of a model, so that flags such as saved reach the server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractValidationModel {

	@XmlElement
	private String operation;
	@XmlElement
	private String errorMessage;
	@XmlElement
	private String warnMessage;
	@XmlElement
	private String infoMessage;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getWarnMessage() {
		return warnMessage;
	}

	public void setWarnMessage(String warnMessage) {
		this.warnMessage = warnMessage;
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	/**
	 * Clears the messages only.
	 */
	public void resetMessages() {
		this.errorMessage = null;
		this.warnMessage = null;
		this.infoMessage = null;
	}

	/**
	 * Clears the messages and the operation, once the operation has been read.
	 */
	public void reset() {
		resetMessages();
		this.operation = null;
	}
}
