/*
 * Checked exception that carries only a message, for persistence failures.
 */
package galvabex.com.maxsmarthome;

/**
 * Persistence exception to be thrown 
 *
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 5326458803268855071L;
    public PersistenceException(String message) { super(message); }

}
