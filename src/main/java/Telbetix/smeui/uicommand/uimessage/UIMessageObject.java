package Telbetix.smeui.uicommand.uimessage;

/** A message of an answer and its kinds. */
public class UIMessageObject {

	/** Kinds of message. */
	public enum TYPE {
		/**
		 * The kinds run from least to most severe. UIMessageInfo.getType maps gravity onto them.
		 */
		INFORMATION, WARNING, ERROR
	}
}
