package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A user of the trouble-ticket system outside its staff.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User")
public class User {
}
