package model;

/**
 * Base of the models read from and written to JSON.
 */
public abstract class BaseModel {
}
