package app.base2;

/**
 * Root of the component classes.
 */
public abstract class BaseObject {

}
