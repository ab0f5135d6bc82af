package com.galsarex.usagemetering.client.model;

/**
 * Reply of the usage POST; nothing of it is read.
 */
public class Response {
}
