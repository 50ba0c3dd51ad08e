/*
 * Attaches a required uri string to a type. It is kept at runtime so it can be read by reflection.
 */
package com.server.auditor.ssh.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE })
public @interface RestClientUri {
	public String uri();
	
}
