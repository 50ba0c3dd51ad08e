/*
 * Marks fields with a flag for whether they are encrypted (false unless set). The flag is kept at
 * runtime so it can be read by reflection.
 */
package com.server.auditor.ssh.client.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CryptField {

	public boolean encrypted() default false;

}
