package org.braledex.openig.model.type;

/**
 * Implementation of Visitor design pattern for the different sub-type of {@link DefaultValueProvider}.
 *
 * @param <T> the computed default value type
 * @param <C> the context type
 */
public interface DefaultValueProviderVisitor<T, C> {

  /**
   * Visits this type with its dedicated context.
   *
   * @param provider the type to visit
   * @param context the context to use
   * @return a computed default value
   */
  T visitDefined(final DefinedDefaultValueProvider provider, C context);

  /**
   * Visits this type with its dedicated context.
   *
   * @param provider the type to visit
   * @param context the context to use
   * @return a computed default value
   */
  T visitComponentReference(final ComponentReferenceDefaultValueProvider provider, C context);

  /**
   * Visits this type with its dedicated context.
   *
   * @param provider the type to visit
   * @param context the context to use
   * @return a computed default value
   */
  T visitDynamic(final DynamicDefaultValueProvider provider, final C context);
}
