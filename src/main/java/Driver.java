public final class Driver
{

    public String name = "";
    public int points = 0;  // accumulated prize points
    public int rank = 0;    // league level: 3 = lowest, 1 = highest

    public Driver(String name, int rank)
    {
        this.name = name;
        this.rank = rank;
    }

    /**
     * Adds prize points, which are what sortRanks orders by.
     */
    public final void addPoints(int earnings)
    {
        points += earnings;
    }

    /**
     * Resets accumulated points to 0.
     */
    public final void resetPoints()
    {
        points = 0;
    }
}
