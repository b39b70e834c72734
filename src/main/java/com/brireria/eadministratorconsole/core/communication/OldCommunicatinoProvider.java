package com.brireria.eadministratorconsole.core.communication;

/**
 * Marks a communication provider of the old kind.
 *
 * @param <S> The communication service interface of the module.
 */
public interface OldCommunicatinoProvider<S> {
}
