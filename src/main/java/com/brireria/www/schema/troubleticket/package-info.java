/**
 * Client classes of the trouble-ticket system's web service (document/literal SOAP 1.1).
 */
@XmlSchema(namespace = "http://www.brireria.com/schema/troubleticket", elementFormDefault = XmlNsForm.QUALIFIED)
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
