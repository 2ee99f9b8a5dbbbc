/*
 * Checked exception that carries only a text description, which it passes to Exception as its
 * message.
 */
package it.milevia.appgofree.database;

public class AppException extends Exception {

    public AppException(String descr){
        super(descr);
    }

}
