package com.example.demo;

/**
 * name is a public field, read and written directly without accessors.
 */
public class User {
    // TODO: name the JSON fields with JsonProperty
    public String name;
}
