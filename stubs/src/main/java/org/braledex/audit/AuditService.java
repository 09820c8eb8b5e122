// Stand-in for the outside audit library: the audit service a route may name.
package org.braledex.audit;

/**
 * A service recording audit events; the project only names its type.
 */
public interface AuditService {
}
