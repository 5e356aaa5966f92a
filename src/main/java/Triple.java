/**
 * Mutable holder for three public strings, each null until assigned.
 */
final class Triple {
  public String first;
  public String second;
  public String third;
}
