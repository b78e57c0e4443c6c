/*
 * Empty application class that inherits all startup behavior from BaseApp.
 */
package jp.pelleria;

public class App extends BaseApp {

}
