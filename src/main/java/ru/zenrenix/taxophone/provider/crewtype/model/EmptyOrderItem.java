package ru.zenrenix.taxophone.provider.crewtype.model;

/**
 * Stands for "no crew group": id 0, empty name and class.
 */
public class EmptyOrderItem extends CrewType {
}
