package p8

/** The server's answer to a deregistration (nothing in it is read). */
class a_2
