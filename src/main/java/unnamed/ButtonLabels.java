package unnamed;

public interface ButtonLabels {
	// Labels and commands for the two soft keys
	public String getLeftLabel();
	public int getLeftCommand();
	
	public String getRightLabel();
	public int getRightCommand();
}
