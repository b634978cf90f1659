/*
 * Holds a single public name string, set once in the constructor.
 */
package com.velrelin.cloud.event;

public class CustomizeEvent {
    public String name;
    public CustomizeEvent(String name)
    {
        this.name = name;
    }
}
