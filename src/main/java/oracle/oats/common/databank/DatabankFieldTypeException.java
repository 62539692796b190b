/*
 * Field exception that can hold the mismatched DatabankFieldType. Every constructor except the
 * typed one leaves fieldType null, so callers of getFieldType must expect null.
 */
package oracle.oats.common.databank;

public class DatabankFieldTypeException extends DatabankFieldException {

	private static final long serialVersionUID = 1L;
	private final DatabankSessionMetadata.DatabankFieldType fieldType;
	
	public DatabankFieldTypeException() {
		this.fieldType = null;
	}

	/**
	 * @param fieldType
	 */
	public DatabankFieldTypeException(DatabankSessionMetadata.DatabankFieldType fieldType) {
		// The type's enum name becomes the message; a null argument throws NullPointerException
		// here, before the field is set.
		super(fieldType.toString());
		this.fieldType = fieldType;
	}

	public DatabankFieldTypeException(String message) {
		super(message);
		this.fieldType = null;
	}

	public DatabankFieldTypeException(String message, Throwable cause) {
		super(message, cause);
		this.fieldType = null;
	}

	public DatabankFieldTypeException(Throwable cause) {
		super(cause);
		this.fieldType = null;
	}

	/**
	 * @return the fieldType
	 */
	public DatabankSessionMetadata.DatabankFieldType getFieldType() {
		return fieldType;
	}

}
