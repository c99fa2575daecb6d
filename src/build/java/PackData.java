public class PackData { public static void main(String[] a) {} }
