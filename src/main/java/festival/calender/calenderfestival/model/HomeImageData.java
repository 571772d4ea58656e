/*
 * Declares an empty model class with no fields or methods.
 */
package festival.calender.calenderfestival.model;

public class HomeImageData {
}
